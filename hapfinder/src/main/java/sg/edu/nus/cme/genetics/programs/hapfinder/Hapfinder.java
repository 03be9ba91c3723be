/*
 * Finds haplotypes shared around focal SNPs in phased data and writes each result as legend, log,
 * haps and sample files. run checks the command-line options for program type 1, 2 or 3, then
 * calls the stages in a fixed order: markers, recombination rates (type 3 only), sample names,
 * focal marker lookup, haplotypes, and the search. The stages share state through instance fields,
 * so the order cannot change: rates are matched to the loaded markers, focal thresholds use the
 * sample count, and the haplotype reader uses the focal indexes and weights. Types 1 and 2 grow
 * one fragment around a focal marker while enough similar haplotypes share it; type 3 keeps the
 * best-scoring allele pattern over several focal markers.
 */
package sg.edu.nus.cme.genetics.programs.hapfinder;

import cern.colt.bitvector.BitMatrix;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.collections.primitives.ArrayIntList;
import org.apache.commons.math.stat.descriptive.moment.StandardDeviation;

import sg.edu.nus.cme.genetics.Haplotype;
import sg.edu.nus.cme.genetics.HapmapRecombinationRate;
import sg.edu.nus.cme.genetics.Marker;
import sg.edu.nus.cme.genetics.io.HapmapPhaseHaplotypeReader;
import sg.edu.nus.cme.genetics.io.HapmapPhaseLegendReader;
import sg.edu.nus.cme.genetics.io.HapmapRecombinationRateReader;

import uk.co.flamingpenguin.jewel.cli.CliFactory;

/**
 * Each stage leaves its results in fields for the next stage, so the private methods work only
 * when called in the order run uses.
 */
public class Hapfinder {

	/**
	 * Set to 1, 2 or 3 in run; any other value is rejected there. It chooses the option rules, how
	 * focal markers are found and which search findHaplotypes performs.
	 */
	private int programType;
	private boolean VERBOSE;
	private String chromosome;
	/**
	 * For types 1 and 2 this is the minimum haplotypeSimilarity, the fraction of matching markers.
	 * For type 3 it is the minimum weighted focal score a haplotype needs to become a candidate.
	 */
	private double haplotypeScoreThreshold;
	private List<Integer> focalPositions;
	private List<Character> focalAlleles;
	private List<Double> focalFreqs;
	private List<Double> focalPvalues;
	private int posStart;
	private int posEnd;
	/**
	 * 1-based marker indexes that bound the type 3 output window, filled by parseLegendFile; these
	 * defaults stay when no marker lies at or before the matching bound.
	 */
	private int posStartIndex=1;
	private int posEndIndex=0;
	private String filenameLegend;
	private String filenameRate;
	private String filenameSample;
	private String filenameHaplotype;
	private String filenameOutput;
	/**
	 * One row per focal marker: base-pair position, 1-based marker index, requested allele (0 or
	 * 1, or 2 for type 2 until parseHaplotypeFile resets it), and the minimum number of haplotypes
	 * that must share a fragment.
	 */
	private int[][] focals;
	/**
	 * Type 3 only. There is one weight per focal marker, and the weights sum to 1, so a haplotype
	 * that carries every requested focal allele scores 1.
	 */
	private double[] focalSnpWeights;
	/**
	 * Type 3 candidates keyed by score, each mapped to its allele at every focal marker. Equal
	 * scores share one entry, and the later haplotype's pattern replaces the earlier one; lastKey
	 * gives the highest score.
	 */
	private TreeMap<Double,byte[]> haplotypeCandidate;
	private Marker[] markers;
	private HapmapRecombinationRate[] ratesHapmap;
	private String[] samplesHapmap;
	/**
	 * With Colt's BitMatrix(columns, rows), columns are markers (0-based) and rows are haplotypes,
	 * two per sample in sample-file order; a set bit is allele 1.
	 */
	private BitMatrix haplotypes;

	/**
	 * A run of alleles over consecutive markers. Fragments from one extension pass share the same
	 * span, so the TreeSet ordering keeps them apart by allele string and keeps the longest
	 * fragments last.
	 */
	private class HaplotypeFragment implements Comparable<HaplotypeFragment> {

		/**
		 * 1-based, inclusive marker indexes into markers.
		 */
		int index_start;
		int index_end;
		/**
		 * One '0' or '1' per marker from index_start to index_end, so its length is index_end -
		 * index_start + 1.
		 */
		String haplotype;

		// Orders fragments by their length in markers, then by their alleles, so a TreeSet keeps
		// every fragment of one extension pass
		public int compareTo( HaplotypeFragment frag ) {
			int diff = ( index_end - index_start + 1 ) - ( frag.index_end - frag.index_start + 1 );
			return diff != 0 ? diff : haplotype.compareTo( frag.haplotype );
		}
	}

	/**
	 *
	 * @param args
	 *            Command line arguments
	 */
	public static void main( String[] args ) {
		// Any failure, including option errors, ends the run with only the exception message
		// printed to standard error.
		try {
			Hapfinder program = new Hapfinder();
			program.run( args );
		} catch ( Exception ex ) {
			System.err.println( ex.getMessage() );
		}
	}

	/**
	 * Hapfinder is a program that finds haplotypes that surround specified target focal SNP based on
	 * markers specified by the legend file.
	 *
	 * @param args
	 * @throws java.lang.Exception
	 */
	public void run( String[] args ) throws Exception {
		// jewel-cli builds the option object from the annotated HapfinderOption interface; for
		// options it does not report as present, this method uses its own defaults.
		HapfinderOption option = CliFactory.parseArguments( HapfinderOption.class, args );


		VERBOSE = false;
		if ( option.isVerbose() ) {
			VERBOSE = true;
		}

		filenameOutput = option.getOutputFilename();
		haplotypeScoreThreshold = option.getScore();
		programType = option.getProgramType();
		chromosome = option.getChromosome();

		focalPositions = option.getFocals();
		focalAlleles = null;
		if ( option.isAlleles() ) {
			focalAlleles = option.getAlleles();
		}
		focalFreqs = null;
		if ( option.isFreqs() ) {
			focalFreqs = option.getFreqs();
		}
		focalPvalues = null;
		if ( option.isLog10p() ) {
			focalPvalues = option.getLog10p();
		}
		// -1 marks an unset bound, so parseLegendFile leaves the matching index as it was.
		posStart = -1;
		if ( option.isStart() ) {
			posStart = option.getStart();
		}
		posEnd = -1;
		if ( option.isEnd() ) {
			posEnd = option.getEnd();
		}
		filenameLegend = option.getLegend();
		filenameHaplotype = option.getHaplotype();
		filenameSample = option.getSamples();

		filenameRate = null;
		if ( option.isRecombination() ) {
			filenameRate = option.getRecombination();
		}

		// Positions must be positive and strictly ascending: with the first bound at 0, a list
		// such as 100, 100 fails on the repeated value. findFocals depends on this order because
		// it resumes its marker scan after the previous focal marker.
		int pos_f = 0;
		Iterator<Integer> pos_list = focalPositions.iterator();
		while ( pos_list.hasNext() ) {
			int pos = pos_list.next();
			if ( pos <= pos_f ) {
				throw new IllegalArgumentException( "Target focal markers basepair positions specified are not in ascending order" );
			} else {
				pos_f = pos;
			}
		}

		// Type 1 needs exactly one focal marker with an allele and a frequency. The equal-size and
		// non-empty checks together rule out zero focal markers.
		if ( programType == 1 ) {
			if ( focalAlleles == null || focalAlleles.isEmpty() ) {
				throw new IllegalArgumentException( "Target focal marker bases are not specified" );
			}
			if ( focalFreqs == null || focalFreqs.isEmpty() ) {
				throw new IllegalArgumentException( "Target focal marker haplotype frequencies are not specified" );
			}
			if ( focalPositions.size() != focalAlleles.size() || focalPositions.size() != focalFreqs.size() ) {
				throw new IllegalArgumentException( "Number of target focal marker positions,bases and frequencies do not match" );
			}
			if ( focalPositions.size() > 1 ) {
				throw new IllegalArgumentException( "Number of target focal marker is more than 1" );
			}
			if ( option.isStart() || option.isEnd() ) {
				throw new IllegalArgumentException( "Type 1 option does not require start and end positions specified" );
			}
			if ( option.isLog10p() ) {
				throw new IllegalArgumentException( "Type 1 option does not require Log10 P values specified" );
			}
			if ( option.isRecombination() ) {
				throw new IllegalArgumentException( "Type 1 option does not require recombination rate file specified" );
			}
		} else if ( programType == 2 ) {

			// Type 2 needs exactly one focal position and frequency; the allele is chosen later
			// from the observed frequencies.
			if ( focalFreqs == null || focalFreqs.isEmpty() ) {
				throw new IllegalArgumentException( "Target focal marker haplotype frequencies are not specified" );
			}
			if ( focalPositions.size() != focalFreqs.size() ) {
				throw new IllegalArgumentException( "Number of target focal marker positions and frequencies do not match" );
			}
			if ( focalPositions.size() > 1 ) {
				throw new IllegalArgumentException( "Number of target focal marker is more than 1" );
			}
			if ( option.isAlleles() ) {
				throw new IllegalArgumentException( "Type 2 option does not require target focal marker base specified" );
			}
			if ( option.isStart() || option.isEnd() ) {
				throw new IllegalArgumentException( "Type 2 option does not require start and end positions specified" );
			}
			if ( option.isLog10p() ) {
				throw new IllegalArgumentException( "Type 2 option does not require Log10 P values specified" );
			}
			if ( option.isRecombination() ) {
				throw new IllegalArgumentException( "Type 2 option does not require recombination rate file specified" );
			}

		} else if ( programType == 3 ) {
			// Type 3 accepts any number of focal markers, each with an allele. It needs either P
			// values or a rate file to weight them, and a start and end that enclose every focal
			// position.
			if ( focalAlleles == null || focalAlleles.isEmpty() ) {
				throw new IllegalArgumentException( "Target focal marker bases are not specified" );
			}
			if ( focalPvalues == null && option.isRecombination() == false ) {
				throw new IllegalArgumentException( "Either Log10 P values or recombination rate file should be specified" );
			}

			if ( focalPositions.size() != focalAlleles.size() ) {
				throw new IllegalArgumentException( "Number of target focal marker positions and bases do not match" );
			}
			if ( focalPvalues != null ) {
				if ( focalPositions.size() != focalPvalues.size() ) {
					throw new IllegalArgumentException( "Number of target focal marker positions and Log10 P values do not match" );
				}
			}
			if ( option.isStart() == false ) {
				throw new IllegalArgumentException( "Position of target haplotype start site is not specified" );
			}
			if ( option.isEnd() == false ) {
				throw new IllegalArgumentException( "Position of target haplotype end site is not specified" );
			}
			if ( posStart >= posEnd ) {
				throw new IllegalArgumentException( "Position of target haplotype start site is equal or larger than last target focal marker position specified" );
			}
			if ( posStart > focalPositions.get( 0 ) ) {
				throw new IllegalArgumentException( "Position of target haplotype start site is larger than first target focal marker position specified" );
			}
			if ( posEnd < focalPositions.get( focalPositions.size() - 1 ) ) {
				throw new IllegalArgumentException( "Position of target haplotype end site is smaller than last target focal marker position specified" );
			}
			if ( option.isFreqs() ) {
				throw new IllegalArgumentException( "Type 3 option does not require target focal marker haplotype frequencies specified" );
			}
		} else {
			throw new IllegalArgumentException( "Unexpected execution of Hapfinder program" );
		}

		// The legend comes first because the rate parser walks the marker array and findFocals
		// scans it.
		parseLegendFile( filenameLegend );
		if ( programType == 3 ) {
			if ( filenameRate != null ) {
				parseRecombinationRateFile( filenameRate );
			}
		}

		// Sample names come before findFocals, which turns frequency thresholds into haplotype
		// counts using twice the sample count.
		parseSampleFile( filenameSample );
		findFocals();

		// The haplotype reader needs focals, and for type 3 focalSnpWeights, both set by
		// findFocals.
		parseHaplotypeFile( filenameHaplotype );
		findHaplotypes();
	}

	/**
	 * Loads the chromosome's markers. It records, as 1-based positions in file order, the last
	 * marker at or before posStart and posEnd. With none, the start stays at the first marker and
	 * the end at 0. The array follows Marker's natural order with duplicates under that order
	 * dropped, so these indexes match array positions only when the file already follows that
	 * order.
	 */
	private void parseLegendFile( String filenameLegend ) throws IOException {
		// The TreeSet sorts by Marker's natural order, and the index arrays used later assume this
		// order.
		TreeSet<Marker> markers_set = new TreeSet<Marker>();

		HapmapPhaseLegendReader reader = new HapmapPhaseLegendReader( filenameLegend, chromosome );
		int count = 1;
		while ( reader.hasNext() ) {

			Marker marker = reader.next();
			int pos = marker.getPositionStart();
			markers_set.add( marker );
			if ( pos <= posStart ) {
				posStartIndex = count;
			}
			if ( pos <= posEnd ) {
				posEndIndex = count;
			}
			count++;
		}
		reader.close();
		markers = markers_set.toArray( new Marker[markers_set.size()] );
		if ( VERBOSE ) {
			System.out.println( "Num of markers read=" + markers.length );
		}

	}

	/**
	 * Keeps the rate record for each marker, walking the rate file and the sorted marker array
	 * together. It fails unless every marker gets a rate, so ratesHapmap[i] lines up with
	 * markers[i].
	 */
	private void parseRecombinationRateFile( String filenameRate ) throws IOException {

		TreeSet<HapmapRecombinationRate> rates = new TreeSet<HapmapRecombinationRate>();
		int marker_index = 0;
		int count = 0;
		HapmapRecombinationRateReader reader = new HapmapRecombinationRateReader( filenameRate, chromosome );
		while ( reader.hasNext() ) {
			HapmapRecombinationRate rate = reader.next();

			// marker_index advances only on a match. Rate records at positions that are not
			// markers are skipped, but a marker with no rate record at that point stops all later
			// matches, and the size check below then fails.
			if ( marker_index < markers.length
					&& rate.getPosition() == markers[marker_index].getPositionStart() ) {
				rates.add( rate );
				marker_index++;
			}
			count++;
		}
		reader.close();
		ratesHapmap = rates.toArray( new HapmapRecombinationRate[rates.size()] );
		if ( VERBOSE ) {
			System.out.println( "Num. of recombination rate markers retrieved-" + ratesHapmap.length + ":" + count );
		}
		// count includes the skipped records, so the verbose line reports kept versus total.
		if ( ratesHapmap.length != markers.length ) {
			throw new IOException( "Num. of markers in legend and recombination rate file do not match" );
		}

	}

	/**
	 * Keeps the first whitespace-separated token of each non-blank line as the sample name. Each
	 * sample stands for two consecutive haplotype rows.
	 */
	private void parseSampleFile( String filenameSample ) throws FileNotFoundException,
	IOException {

		String line = null;
		ArrayList<String> samples = new ArrayList<String>();
		BufferedReader reader = new BufferedReader( new FileReader( filenameSample ) );
		while ( ( line = reader.readLine() ) != null ) {
			line = line.trim();
			StringTokenizer token = new StringTokenizer( line );
			if ( token.hasMoreTokens() ) {
				samples.add( token.nextToken() );
			}
		}
		reader.close();
		samplesHapmap = samples.toArray( new String[samples.size()] );
		if ( VERBOSE ) {
			System.out.println( "Num. of samples read=" + samplesHapmap.length );
		}

	}

	/**
	 * Fills focals with each focal marker's position, index, allele and minimum haplotype count.
	 * For type 3 it also computes focalSnpWeights from the P values and genetic positions.
	 */
	private void findFocals() throws IllegalArgumentException {

		int num_focals = focalPositions.size();
		focals = new int[num_focals][4];
		double[] focals_genetic_dist=null;
		if ( filenameRate!=null ) {
			focals_genetic_dist = new double[num_focals];
		}
		// index is never reset between focal markers, so each search resumes where the previous
		// one stopped. This works only because run enforced ascending positions and the markers
		// are sorted.
		int index = 1;
		for ( int p = 0; p < num_focals; p++ ) {
			int focal_pos = focalPositions.get( p );
			// Only a marker closer than this many base pairs can be picked for type 2.
			int min_dist = 1000000;
			boolean found = false;
			// Type 3 supplies no frequencies, so it keeps this value, which its branch never uses.
			double freq_threshold = 1.0;

			if ( focalFreqs != null ) {
				freq_threshold = focalFreqs.get( p );
			}
			while ( index <= markers.length ) {
				Marker marker = markers[index - 1];
				int bp = marker.getPositionStart();
				char[] alleles = new char[2];
				String[] alleles_marker = marker.getAlleles();
				// Each marker must have exactly two alleles; only the first character of each
				// allele is compared with the requested base.
				if ( alleles_marker == null || alleles_marker.length != 2 ) {
					throw new IllegalArgumentException( "Invalid alleles retrieved from marker position-" + bp );
				}
				for ( int a = 0; a < 2; a++ ) {
					alleles[a] = alleles_marker[a].charAt( 0 );
				}
				if ( programType == 1
						|| programType == 3 ) {
					if ( bp == focal_pos ) {
						int base = -1;
						// base becomes 0 or 1, the allele column that the haplotype bits use. If
						// both allele codes start with the requested character, the second one
						// wins.
						for ( int a = 0; a < alleles.length; a++ ) {
							if ( alleles[a] == focalAlleles.get( p ) ) {
								base = a;
							}
						}
						if ( base == -1 ) {
							throw new IllegalArgumentException( "Unable to find allele specified-" + focalAlleles.get( p ) + " for marker position-" + focal_pos );
						}
						focals[p][0] = bp;
						focals[p][1] = index;
						focals[p][2] = base;
						focals[p][3] = 1;
						if(programType==1){
							// Example: a frequency of 0.25 with 60 samples gives floor(0.25 * 120)
							// = 30 haplotypes. parseHaplotypeFile recomputes this from the
							// haplotype count it actually read.
							focals[p][3] = ( int ) Math.floor( freq_threshold * samplesHapmap.length * 2 );
						} else {
							if(filenameRate!=null) {
								// Rates line up with markers by position in the array, so the rate
								// at the marker's 0-based position is the focal marker's genetic
								// position.
								focals_genetic_dist[p]=ratesHapmap[index -1].getGeneticPos();
							}

						}
						found = true;
						break;
					}
				} else {
					// Type 2 uses the marker nearest to the requested position
					int dist = Math.abs( bp - focal_pos );
					// Strict less-than keeps the earlier marker on a tie. Example: for a focal at
					// 1500 with markers at 1000 and 1800, the distance drops from 500 to 300, 1800
					// is kept, and the scan stops because 1800 is past 1500.
					if ( dist < min_dist ) {
						focals[p][0] = bp;
						focals[p][1] = index;
						focals[p][2] = 2;
						focals[p][3] = ( int ) Math.floor( freq_threshold * samplesHapmap.length * 2 );
						found = true;
						min_dist = dist;
					}
					if ( bp > focal_pos ) {
						break;
					}
				}
				index++;
			}
			// The scan runs to the end of the markers without a match when no marker has the exact
			// position (types 1 and 3) or none is close enough (type 2).
			if ( !found ) {
				throw new IllegalArgumentException( "Unable to find target focal marker to parameters specified pos-" + focal_pos );
			}
			if ( VERBOSE ) {
				if ( programType == 2 ) {
					System.out.println( "Nearest marker position to target focal position-" + focal_pos + ":" + focals[p][0] );
				}
			}
		}
		if (programType==3) {
			// Focal SNP weights combine P value weights and genetic distance weights
			int max_p_counter=0;
			double[] weights_p = new double[num_focals];
			double total_p=0;
			double[] weights_dist = new double[num_focals];
			double total_d=0;

			// Each P-value weight is the squared value divided by the sum of squares. Example:
			// values 2 and 4 give 4 and 16, then 0.2 and 0.8. max_p_counter ends on the first
			// largest value above 0, and stays 0 if no value is above 0.
			if(focalPvalues!=null) {
				Iterator<Double> p_list = focalPvalues.iterator();
				int count=0;
				double max_p=0;
				while (p_list.hasNext()) {
					double tmp = p_list.next();
					if (tmp>max_p) {
						max_p_counter=count;
						max_p=tmp;
					}
					tmp=Math.pow(tmp, 2);
					weights_p[count]=tmp;
					total_p+=tmp;
					count++;
				}
				for (int w=0;w<weights_p.length;w++) {
					weights_p[w]/=total_p;
				}
			} else {
				for (int w=0;w<weights_p.length;w++) {
					weights_p[w]=1.0/weights_p.length;
				}
			}

			if (filenameRate!=null) {

				// The distance weights centre on the mean genetic position when there are no P
				// values. Otherwise they centre on the focal marker with the largest P value.
				double mean=0;
				if(focalPvalues==null) {
					for(int f=0;f<focals_genetic_dist.length;f++){
						mean+=focals_genetic_dist[f];
					}
					mean/=focals_genetic_dist.length;
				} else {
					mean=focals_genetic_dist[max_p_counter];
				}
				// commons-math StandardDeviation gives the bias-corrected sample deviation
				// (divides by n - 1), so a single focal marker gives 0.
				double genetic_dist_sd = new StandardDeviation().evaluate(focals_genetic_dist);
				for (int w=0;w<weights_dist.length;w++) {
					// The weight decays with distance in standard-deviation units. A focal one SD
					// from the centre gets exp(-1), about 0.37, before normalising. With an SD of 0,
					// as for a single focal, every focal is at the centre and gets 1.
					weights_dist[w]=genetic_dist_sd==0 ? 1 : Math.exp(-(Math.abs(focals_genetic_dist[w]-mean)/genetic_dist_sd));
					total_d+=weights_dist[w];
				}
				for (int w=0;w<weights_dist.length;w++) {
					weights_dist[w]/=total_d;
				}
			} else {
				for (int w=0;w<weights_dist.length;w++) {
					weights_dist[w]=1.0/weights_dist.length;
				}
			}

			// Each final weight is the average of the two normalised weights, so the totals stay
			// at 1. Example: P weights 0.2 and 0.8 with distance weights 0.5 and 0.5 give 0.35 and
			// 0.65.
			double total_pd=2;
			focalSnpWeights = new double[num_focals];
			for (int w=0;w<weights_p.length;w++) {
				focalSnpWeights[w] = (weights_p[w]+weights_dist[w])/(total_pd);
			}
		}
	}

	/**
	 * Loads every haplotype into the bit matrix, counts each focal marker's alleles and, for type
	 * 3, scores each haplotype into haplotypeCandidate. Afterwards it checks each focal allele
	 * against its frequency rule and sets the minimum haplotype count.
	 */
	private void parseHaplotypeFile( String filenameHaplotype ) throws IOException {

		int count_max = samplesHapmap.length * 2;
		int count = 0;
		int[][] counts_alleles = new int[focals.length][2];
		haplotypeCandidate = new TreeMap<Double, byte[]>();
		// The matrix is sized from the sample file, so the file must hold exactly two haplotypes
		// per sample; both too many and too few are rejected.
		haplotypes = new BitMatrix( markers.length, count_max );
		HapmapPhaseHaplotypeReader reader = new HapmapPhaseHaplotypeReader( filenameHaplotype );

		while ( reader.hasNext() ) {
			Haplotype haplotype = reader.next();
			if ( haplotype.getNumMarkers() != markers.length ) {
				throw new IOException( "Num of markers in haplotype file-" + haplotype.getNumMarkers() + " is not the same in legend file-" + markers.length );
			}
			// This check runs before the write, so an extra haplotype fails instead of writing
			// past the last row.
			if ( count > count_max - 1 ) {
				throw new IOException( "Reading more haplotypes than is specified in samples file-" + samplesHapmap.length );
			}
			int f_index = 0;
			double score = 0.0;
			byte[] hap = new byte[focals.length];
			// Markers are 1-based here and 0-based in the matrix. Any allele other than 0 or 1
			// fails the whole read.
			for ( int t = 1; t <= haplotype.getNumMarkers(); t++ ) {
				byte base = haplotype.getAllele( t );
				if ( base == 0 ) {
					haplotypes.put( t - 1, count, false );
				} else if ( base == 1 ) {
					haplotypes.put( t - 1, count, true );
				} else {
					throw new IOException( "Invalid haplotype allele read-" + base + " in haplotype-" + ( count + 1 ) );
				}
				// focals are in ascending marker order, so one forward pointer finds each focal
				// marker once per haplotype.
				if ( f_index < counts_alleles.length
						&& focals[f_index][1] == t ) {
					counts_alleles[f_index][base]++;
					if ( programType == 3
							&& base == focals[f_index][2] ) {
						// A haplotype's score is the sum of the weights of the focal markers where
						// it carries the requested allele. Example: with weights 0.35 and 0.65,
						// matching only the second gives 0.65.
						score += focalSnpWeights[f_index];
					}
					hap[f_index] = base;
					f_index++;
				}
			}
			if ( programType == 3
					&& score >= haplotypeScoreThreshold ) {
				haplotypeCandidate.put( score, hap );
			}
			count++;
		}
		reader.close();
		// Type 3 cannot continue without at least one haplotype scoring at or above the threshold.
		if ( programType == 3
				&& haplotypeCandidate.size() <= 0 ) {
			throw new IOException( "No haplotypes meet the minimum cutoff threshold of-" + haplotypeScoreThreshold );
		}
		if ( count != count_max ) {
			throw new IOException( "Number of haplotypes specified in samples file-" + count_max
					+ " is not the same in haplotype file-" + count );
		}
		int num_haplotypes = count;
		if ( VERBOSE ) {
			System.out.println( "Num. of haplotypes read=" + num_haplotypes );
		}



		for ( int f = 0; f < focals.length; f++ ) {
			double freq_threshold = 0.0;
			if ( programType != 3 ) {
				freq_threshold = focalFreqs.get( f );
			}
			// Frequencies are counts over all haplotypes. Example: 30 of 120 carrying allele 1
			// gives freq1 = 0.25.
			double freq0 = ( double ) counts_alleles[f][0] / num_haplotypes;
			double freq1 = ( double ) counts_alleles[f][1] / num_haplotypes;

			if ( programType == 1 ) {
				// Type 1 fails if the requested allele is rarer than the requested frequency.
				// Otherwise the threshold becomes the minimum count of haplotypes.
				double freq = focals[f][2] == 0 ? freq0 : freq1;

				if ( freq < freq_threshold ) {
					throw new IOException( "Focal marker pos-" + focals[f][0] + " allele-" + focals[f][2] + " frequency-" + freq + " less than specified freq-" + freq_threshold );
				}
				focals[f][3] = ( int ) Math.floor( freq_threshold * num_haplotypes );
			} else if ( programType == 3 ) {
				// Type 3 only requires the requested allele to appear at least once.
				int count_allele = focals[f][2] == 0 ? counts_alleles[f][0] : counts_alleles[f][1];
				if ( count_allele == 0 ) {
					throw new IOException( "Focal marker pos-" + focals[f][0] + " allele-" + focals[f][2]
							+ " does not exist in any haplotypes read" );
				}
			} else if ( programType == 2 ) {
				// freq is the minor allele's frequency and freq_base is the other allele. Example:
				// freq0 0.75 and freq1 0.25 give freq 0.25 and freq_base 0, so a threshold of 0.3
				// sets the base to 0. Otherwise the base stays as it was.
				double freq = freq0 < freq1 ? freq0 : freq1;
				int freq_base = freq0 < freq1 ? 1 : 0;
				if ( freq < freq_threshold ) {
					focals[f][2] = freq_base;
				}
				focals[f][3] = ( int ) Math.floor( freq_threshold * num_haplotypes );
			} else {
				throw new IOException( "Invalid program type-" + programType );
			}
		}
	}

	/**
	 * Writes the result files. Type 3 writes one set for the start-end window; types 1 and 2 grow
	 * and write one fragment per focal marker.
	 */
	private void findHaplotypes() throws IOException {

		if ( programType == 3 ) {

			// Output names take the prefix plus the requested start and end positions, for example
			// prefix-1000_5000.legend.
			String name = filenameOutput + "-" + posStart + "_" + posEnd;
			BufferedWriter legendWriter = new BufferedWriter( new FileWriter( new File( name + ".legend" ) ) );
			legendWriter.write( "rs\tposition\t0\t1" );
			legendWriter.newLine();
			BufferedWriter logWriter = new BufferedWriter( new FileWriter( new File( name + ".log" ) ) );
			BufferedWriter hapsWriter = new BufferedWriter( new FileWriter( new File( name + ".haps" ) ) );
			BufferedWriter sampleWriter = new BufferedWriter( new FileWriter( new File( name + ".sample" ) ) );
			BufferedWriter tagSnpWriter = new BufferedWriter( new FileWriter( new File( name + ".snp" ) ) );
			DecimalFormat decFormat = new DecimalFormat("#.####");

			// The highest-scoring candidate's focal alleles define the target haplotype.
			byte[] hap_best = haplotypeCandidate.get( haplotypeCandidate.lastKey() );
			if ( hap_best.length != focals.length ) {
				throw new IOException( "Error in retrieving longest haplotype found for type 3" );
			}

			int[][] hap_focals = new int[focals.length][2];
			for ( int f = 0; f < focals.length; f++ ) {
				hap_focals[f][0] = focals[f][1];
				hap_focals[f][1] = hap_best[f];
			}

			// Per marker counts: columns 0/1 for matching haplotypes, 2/3 for the rest
			int markers_len = posEndIndex - posStartIndex + 1;
			int[][] hap_alleles = new int[markers_len][4];
			for ( int m = 0; m < markers_len; m++ ) {
				for ( int a = 0; a < 4; a++ ) {
					hap_alleles[m][a] = 0;
				}
			}

			ArrayIntList hap_ids = new ArrayIntList();
			// Rows are haplotypes. Each one is tested against the best pattern at every focal
			// marker, then its window alleles are added to the matching columns (0 and 1) or the
			// other columns (2 and 3).
			for ( int h = 0; h < haplotypes.rows(); h++ ) {
				boolean same = true;
				for ( int f = 0; f < hap_focals.length; f++ ) {
					int allele = haplotypes.get( hap_focals[f][0] - 1, h ) ? 1 : 0;
					if ( allele != hap_focals[f][1] ) {
						same = false;
						break;
					}
				}
				if ( same ) {
					hap_ids.add( h );
				}
				for ( int m = posStartIndex; m <= posEndIndex; m++ ) {
					int col = haplotypes.get( m - 1, h ) ? 1 : 0;
					if ( !same ) {
						col += 2;
					}
					hap_alleles[m - posStartIndex][col]++;
				}
			}

			for ( int m = posStartIndex; m <= posEndIndex; m++ ) {
				int base_allele = 0;
				// base_allele is the allele most common among matching haplotypes; a tie picks 0.
				if ( hap_alleles[m - posStartIndex][1] > hap_alleles[m - posStartIndex][0] ) {
					base_allele = 1;
				}
				// This is the 2x2 r-squared between carrying the target haplotype and carrying
				// base_allele. p1 and p2 are the matching and other haplotype counts, q1 and q2
				// the allele totals (swapped so q1 counts base_allele), and x11 counts matching
				// haplotypes with base_allele. Example: 10 matching, all allele 1, and 30 others,
				// all allele 0, give 300 squared over 10*30*10*30 = 1.
				int p1 = hap_alleles[m - posStartIndex][0] + hap_alleles[m - posStartIndex][1];
				int q1 = hap_alleles[m - posStartIndex][0] + hap_alleles[m - posStartIndex][2];
				int p2 = hap_alleles[m - posStartIndex][2] + hap_alleles[m - posStartIndex][3];
				int q2 = hap_alleles[m - posStartIndex][1] + hap_alleles[m - posStartIndex][3];

				int x11 = hap_alleles[m - posStartIndex][base_allele];
				if ( base_allele == 1 ) {
					int tmp = q1;
					q1 = q2;
					q2 = tmp;
				}
				// A marker or a haplotype group that does not vary gives 0 over 0; it reports 0.
				double rsq_denom = ( double ) p1 * p2 * q1 * q2;
				double rsq = rsq_denom == 0 ? 0 : Math.pow( ( p1 + p2 ) * x11 - ( p1 * q1 ), 2 ) / rsq_denom;

				Marker marker = markers[m - 1];
				String[] codes = marker.getAlleles();
				legendWriter.write( marker.getId() + "\t" + marker.getPositionStart() + "\t" + codes[0] + "\t" + codes[1] );
				legendWriter.newLine();
				// Each tag SNP line gives the marker, the allele that marks the target haplotype
				// and r-squared rounded to at most four decimals.
				tagSnpWriter.write(marker.getId()+"\t"+marker.getPositionStart() + "\t" + codes[base_allele] + "\t" + decFormat.format(rsq));
				tagSnpWriter.newLine();
			}

			legendWriter.close();
			tagSnpWriter.close();

			// The log lists every candidate score in ascending order, each followed by its focal
			// alleles as digits.
			Iterator<Double> list = haplotypeCandidate.keySet().iterator();
			while ( list.hasNext() ) {
				Double val = list.next();
				byte[] hap = haplotypeCandidate.get( val );
				logWriter.write( decFormat.format(val) + "\t" );

				for ( int h = 0; h < hap.length; h++ ) {
					logWriter.write( String.valueOf( hap[h] ) );
				}

				logWriter.newLine();
			}
			logWriter.close();

			int[] ids = hap_ids.toArray( new int[hap_ids.size()] );
			for ( int d = 0; d < ids.length; d++ ) {
				StringBuilder hap = new StringBuilder();
				for ( int c = posStartIndex; c <= posEndIndex; c++ ) {
					if ( haplotypes.get( c - 1, ids[d] ) ) {
						hap.append( 1 );
					} else {
						hap.append( 0 );
					}
				}

				String hap2 = hap.toString();
				hapsWriter.write( hap2.charAt( 0 ) );
				for ( int b = 1; b < hap2.length(); b++ ) {
					hapsWriter.write( " " + hap.charAt( b ) );
				}
				hapsWriter.newLine();
				// Rows come in pairs per sample, so the row divided by 2 gives the sample, and an
				// even row is the first copy. Example: row 5 gives the sample at position 2 with
				// suffix -2.
				String sample = samplesHapmap[ids[d] / 2];
				sample += ids[d] % 2 == 0 ? "-1" : "-2";
				sampleWriter.write( sample );
				sampleWriter.newLine();
			}
			hapsWriter.close();
			sampleWriter.close();
		} else {
			// Each focal marker gets its own search and its own output files, named by its
			// base-pair position.
			for ( int f = 0; f < focals.length; f++ ) {
				int bp = focals[f][0];
				int index = focals[f][1];
				int base = focals[f][2];
				int hap_min = focals[f][3];

				if ( VERBOSE ) {
					System.out.println( "Finding haplotype for focal marker pos-" + bp + " index-" + index + " base-" + base + " of min haplotype count-" + hap_min );
				}

				TreeSet<HaplotypeFragment> haplotypeFragments = new TreeSet<HaplotypeFragment>();

				// The search starts with the two-marker fragment ending at the focal marker, and
				// start moves left while end stays fixed. When the focal marker is the first
				// marker, start is 0 and the left pass is skipped.
				int start = index - 1;
				int end = index;
				// Extend the fragment to the left while enough haplotypes share it
				while ( start >= 1 ) {
					// This collects the distinct allele strings over the current span. Type 1
					// takes only haplotypes carrying the focal base; type 2 takes all of them.
					HashSet<String> words = new HashSet<String>();

					for ( int h = 0; h < haplotypes.rows(); h++ ) {
						StringBuilder hap = new StringBuilder();
						for ( int c = start - 1; c <= end - 1; c++ ) {
							if ( haplotypes.get( c, h ) ) {
								hap.append( 1 );
							} else {
								hap.append( 0 );
							}
						}
						int allele = haplotypes.get( index - 1, h ) ? 1 : 0;
						String hap_string = hap.toString();
						if ( programType == 1
								&& allele == base ) {
							words.add( hap_string );
						} else if ( programType == 2 ) {
							words.add( hap_string );
						}
					}

					HashMap<String, Integer> words_count = new HashMap<String, Integer>();

					Iterator<String> words_list = words.iterator();
					while ( words_list.hasNext() ) {
						String hap1 = words_list.next();

						// A pattern's count is the number of haplotypes that share its focal
						// allele and reach the similarity threshold with it, so near-matches count
						// as well as exact copies.
						for ( int h = 0; h < haplotypes.rows(); h++ ) {
							StringBuilder hap = new StringBuilder();
							for ( int c = start - 1; c <= end - 1; c++ ) {
								if ( haplotypes.get( c, h ) ) {
									hap.append( 1 );
								} else {
									hap.append( 0 );
								}
							}
							String hap2 = hap.toString();
							// index - start is the focal marker's offset inside the span string.
							if ( hap1.charAt( index - start ) == hap2.charAt( index - start ) ) {
								if ( haplotypeSimilarity( hap1, hap2 ) >= haplotypeScoreThreshold ) {
									if ( words_count.containsKey( hap1 ) ) {
										int count = words_count.get( hap1 );
										count++;
										words_count.put( hap1, count );
									} else {
										words_count.put( hap1, 1 );
									}
								}
							}
						}
					}
					TreeSet<HaplotypeFragment> candidates = new TreeSet<HaplotypeFragment>();

					words_list = words_count.keySet().iterator();
					while ( words_list.hasNext() ) {
						String fragment = words_list.next();
						if ( words_count.get( fragment ) >= hap_min ) {
							HaplotypeFragment frag = new HaplotypeFragment();
							frag.haplotype = fragment;
							frag.index_end = end;
							frag.index_start = start;
							candidates.add( frag );
						}
					}
					// The pass stops once no pattern reaches hap_min. The fragments from the last
					// successful span remain the result.
					if ( candidates.isEmpty() ) {
						break;
					}

					TreeSet<HaplotypeFragment> prev_hap_frag = haplotypeFragments;
					haplotypeFragments = candidates;

					Iterator<HaplotypeFragment> prev_list = prev_hap_frag.iterator();
					while ( prev_list.hasNext() ) {
						HaplotypeFragment prev_frag = prev_list.next();
						boolean keep = true;
						Iterator<HaplotypeFragment> haplotypeFragments_list = haplotypeFragments.iterator();
						while ( haplotypeFragments_list.hasNext() ) {
							HaplotypeFragment hap_frag = haplotypeFragments_list.next();
							// A previous fragment survives only if no new fragment extends it.
							// Here the offset is 1, so a new fragment must contain the old one
							// after its first character.
							if ( hap_frag.haplotype.startsWith( prev_frag.haplotype, prev_frag.index_start - hap_frag.index_start ) ) {
								keep = false;
								break;
							}
						}
						if ( keep ) {
							haplotypeFragments.add( prev_frag );
						}
					}
					// After a break, start points at the span that failed, and the adjustment
					// after the loop moves it back to the last span that passed.
					start--;
				}

				// start becomes the last accepted left bound, or 1 if the left pass reached the
				// first marker. end moves one marker right to begin the right pass.
				start = start + 1;
				end = end + 1;
				// Extend the fragment to the right while enough haplotypes share it
				while ( end <= markers.length ) {
					HashSet<String> words = new HashSet<String>();
					for ( int h = 0; h < haplotypes.rows(); h++ ) {
						StringBuilder hap = new StringBuilder();
						for ( int c = start - 1; c <= end - 1; c++ ) {
							if ( haplotypes.get( c, h ) ) {
								hap.append( 1 );
							} else {
								hap.append( 0 );
							}
						}
						int allele = haplotypes.get( index - 1, h ) ? 1 : 0;
						String hap_string = hap.toString();
						if ( programType == 1
								&& allele == base ) {
							words.add( hap_string );
						} else if ( programType == 2 ) {
							words.add( hap_string );
						}
					}
					HashMap<String, Integer> words_count = new HashMap<String, Integer>();

					Iterator<String> words_list = words.iterator();
					while ( words_list.hasNext() ) {
						String hap1 = words_list.next();
						for ( int h = 0; h < haplotypes.rows(); h++ ) {
							StringBuilder hap = new StringBuilder();
							for ( int c = start - 1; c <= end - 1; c++ ) {
								if ( haplotypes.get( c, h ) ) {
									hap.append( 1 );
								} else {
									hap.append( 0 );
								}
							}
							String hap2 = hap.toString();
							if ( hap1.charAt( index - start ) == hap2.charAt( index - start ) ) {
								if ( haplotypeSimilarity( hap1, hap2 ) >= haplotypeScoreThreshold ) {
									if ( words_count.containsKey( hap1 ) ) {
										int count = words_count.get( hap1 );
										count++;
										words_count.put( hap1, count );
									} else {
										words_count.put( hap1, 1 );
									}
								}
							}
						}
					}
					TreeSet<HaplotypeFragment> candidates = new TreeSet<HaplotypeFragment>();

					words_list = words_count.keySet().iterator();
					while ( words_list.hasNext() ) {
						String fragment = words_list.next();
						if ( words_count.get( fragment ) >= hap_min ) {
							HaplotypeFragment frag = new HaplotypeFragment();
							frag.haplotype = fragment;
							frag.index_end = end;
							frag.index_start = start;
							candidates.add( frag );
						}
					}
					if ( candidates.isEmpty() ) {
						break;
					}

					TreeSet<HaplotypeFragment> prev_hap_frag = haplotypeFragments;
					haplotypeFragments = candidates;

					Iterator<HaplotypeFragment> prev_list = prev_hap_frag.iterator();
					while ( prev_list.hasNext() ) {
						HaplotypeFragment prev_frag = prev_list.next();
						boolean keep = true;
						Iterator<HaplotypeFragment> haplotypeFragments_list = haplotypeFragments.iterator();
						while ( haplotypeFragments_list.hasNext() ) {
							HaplotypeFragment hap_frag = haplotypeFragments_list.next();
							// In the right pass start is fixed, so the offset is 0 and the new
							// fragment must begin with the old one.
							if ( hap_frag.haplotype.startsWith( prev_frag.haplotype, prev_frag.index_start - hap_frag.index_start ) ) {
								keep = false;
								break;
							}
						}
						if ( keep ) {
							haplotypeFragments.add( prev_frag );
						}
					}
					end++;
				}

				// end returns to the last accepted right bound, so start to end spans the longest
				// surviving fragment.
				end = end - 1;
				// This is reached when even the first two-marker span in each direction has no
				// pattern shared by hap_min haplotypes.
				if ( haplotypeFragments.isEmpty() ) {
					throw new IOException( "No haplotype fragment around focal marker pos-" + bp + " is shared by the minimum haplotype count of-" + hap_min );
				}

				String name = filenameOutput + "-" + bp;
				BufferedWriter legendWriter = new BufferedWriter( new FileWriter( new File( name + ".legend" ) ) );
				BufferedWriter logWriter = new BufferedWriter( new FileWriter( new File( name + ".log" ) ) );

				legendWriter.write( "rs\tposition\t0\t1\n" );
				for ( int m = 1; m <= markers.length; m++ ) {
					if ( m >= start && m <= end ) {
						Marker marker = markers[m - 1];
						String[] codes = marker.getAlleles();
						legendWriter.write( marker.getId() + "\t" + marker.getPositionStart() + "\t" + codes[0] + "\t" + codes[1] );
						legendWriter.newLine();
					}
				}
				legendWriter.close();


				// The descending iterator writes the longest fragments first, with their base-pair
				// bounds and allele strings.
				Iterator<HaplotypeFragment> haplotypeFragments_list = haplotypeFragments.descendingIterator();
				while ( haplotypeFragments_list.hasNext() ) {
					HaplotypeFragment hap_frag = haplotypeFragments_list.next();
					int pos_start = markers[hap_frag.index_start - 1].getPositionStart();
					int pos_end = markers[hap_frag.index_end - 1].getPositionStart();
					logWriter.write( pos_start + "\t" + pos_end + "\t" + hap_frag.haplotype );
					logWriter.newLine();
				}
				logWriter.close();
				// The TreeSet ordering puts the longest fragment last, and its span matches the
				// final start and end.
				HaplotypeFragment haplotypeLongest = haplotypeFragments.last();

				BufferedWriter hapsWriter = new BufferedWriter( new FileWriter( new File( name + ".haps" ) ) );
				BufferedWriter sampleWriter = new BufferedWriter( new FileWriter( new File( name + ".sample" ) ) );

				for ( int h = 0; h < haplotypes.rows(); h++ ) {
					StringBuilder hap = new StringBuilder();
					for ( int c = start - 1; c <= end - 1; c++ ) {
						if ( haplotypes.get( c, h ) ) {
							hap.append( 1 );
						} else {
							hap.append( 0 );
						}
					}
					String hap2 = hap.toString();

					// A haplotype is written when it shares the longest fragment's focal allele
					// and reaches the similarity threshold with it over the same window.
					if ( haplotypeLongest.haplotype.charAt( index - start ) == hap2.charAt( index - start ) ) {
						if ( haplotypeSimilarity( hap2, haplotypeLongest.haplotype ) >= haplotypeScoreThreshold ) {
							hapsWriter.write( hap2.charAt( 0 ) );
							for ( int b = 1; b < hap2.length(); b++ ) {
								hapsWriter.write( " " + hap.charAt( b ) );
							}
							hapsWriter.newLine();
							String sample = samplesHapmap[h / 2];
							sample += h % 2 == 0 ? "-1" : "-2";
							sampleWriter.write( sample );
							sampleWriter.newLine();
						}

					}
				}
				hapsWriter.close();
				sampleWriter.close();
			}
		}
	}

	/**
	 * For equal-length 0/1 strings, each mismatch adds 1 to the squared difference, so the result
	 * is 1 minus the mismatch fraction. Example: "0110" against "0100" gives 0.75. Strings of
	 * different lengths give 0.
	 */
	private double haplotypeSimilarity( String hap1, String hap2 ) {
		double val = 1;
		if ( hap1.length() == hap2.length() ) {
			val = 0;
			for ( int h = 0; h < hap1.length(); h++ ) {
				int diff = hap1.charAt( h ) - hap2.charAt( h );
				diff *= diff;
				val += diff;
			}
			val /= hap1.length();
		}

		return ( 1 - val );
	}
}
