package sg.edu.nus.cme.genetics.programs.hapfinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs Hapfinder on the example data: 10 markers at 1000..10000 bp and 12 haplotypes of 6
 * samples. Expected files are worked out by hand from example/example.haps.
 */
public class HapfinderTest {

	private static final String EXAMPLE = "../example/example";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private String runOn( String haplotype, String... options ) throws Exception {
		String out = new File( folder.getRoot(), "OUT" ).getPath();
		List<String> args = new ArrayList<String>( Arrays.asList( options ) );
		args.addAll( Arrays.asList( "--chromosome", "22", "--outputFilename", out, "--legend", EXAMPLE + ".legend",
				"--haplotype", haplotype, "--samples", EXAMPLE + ".sample" ) );
		new Hapfinder().run( args.toArray( new String[args.size()] ) );
		return out;
	}

	private String run( String... options ) throws Exception {
		return runOn( EXAMPLE + ".haps", options );
	}

	private List<String> lines( String filename ) throws IOException {
		return Files.readAllLines( new File( filename ).toPath() );
	}

	/**
	 * Writes a copy of the example haplotypes with the first cut characters of each line replaced
	 * by prefix, and returns its path.
	 */
	private String hapsCopy( String name, String prefix, int cut ) throws IOException {
		File haps = folder.newFile( name );
		StringBuilder copy = new StringBuilder();
		for ( String line : lines( EXAMPLE + ".haps" ) ) {
			copy.append( prefix ).append( line.substring( cut ) ).append( "\n" );
		}
		Files.write( haps.toPath(), copy.toString().getBytes() );
		return haps.getPath();
	}

	private void assertFails( String message, String... options ) throws Exception {
		try {
			run( options );
			fail( "expected: " + message );
		} catch ( IllegalArgumentException ex ) {
			assertEquals( message, ex.getMessage() );
		}
	}

	/**
	 * Base T of rs5 is carried by 5 haplotypes, and floor(0.3 x 12) = 3 of them (rows 6, 9 and 11)
	 * share 1111 over rs3..rs6; rs2 or rs7 leave fewer than 3.
	 */
	@Test
	public void typeOneGrowsFragmentSharedByBaseCarriers() throws Exception {
		String out = run( "--programType", "1", "--focals", "5000", "--alleles", "T", "--freqs", "0.3", "--score", "1" );
		assertEquals( Arrays.asList( "rs\tposition\t0\t1", "rs3\t3000\tA\tG", "rs4\t4000\tC\tT", "rs5\t5000\tG\tT",
				"rs6\t6000\tA\tG" ), lines( out + "-5000.legend" ) );
		assertEquals( Arrays.asList( "3000\t6000\t1111" ), lines( out + "-5000.log" ) );
		assertEquals( Arrays.asList( "1 1 1 1", "1 1 1 1", "1 1 1 1" ), lines( out + "-5000.haps" ) );
		assertEquals( Arrays.asList( "NA004-1", "NA005-2", "NA006-2" ), lines( out + "-5000.sample" ) );
	}

	/**
	 * 5400 is nearest to rs5 at 5000; the first 6 haplotypes share 0000 over rs3..rs6.
	 */
	@Test
	public void typeTwoUsesNearestMarker() throws Exception {
		String out = run( "--programType", "2", "--focals", "5400", "--freqs", "0.5", "--score", "1" );
		assertEquals( Arrays.asList( "3000\t6000\t0000" ), lines( out + "-5000.log" ) );
		assertEquals( 5, lines( out + "-5000.legend" ).size() );
		assertEquals( Arrays.asList( "NA001-1", "NA001-2", "NA002-1", "NA002-2", "NA003-1", "NA003-2" ),
				lines( out + "-5000.sample" ) );

		// With floor(0.3 x 12) = 3, both 00 and 11 over rs4..rs5 qualify, and 111 over rs3..rs5
		// is kept beside the longest fragment that grows from 00.
		out = run( "--programType", "2", "--focals", "5400", "--freqs", "0.3", "--score", "1" );
		assertEquals( Arrays.asList( "1000\t8000\t00000001", "3000\t5000\t111" ), lines( out + "-5000.log" ) );
	}

	/**
	 * Weights (0.2 + 0.5) / 2 = 0.35 for C at 4000 and (0.8 + 0.5) / 2 = 0.65 for A at 6000. The
	 * first 6 haplotypes carry both. Of 12 haplotypes, rs3 carries A on those 6 and G on the rest:
	 * r^2 = 1; rs8 carries C on those 6 and on 2 of the rest: r^2 = (12x6 - 6x8)^2 / (6x6x8x4) = 0.5.
	 */
	@Test
	public void typeThreeScoresByLog10p() throws Exception {
		String out = run( "--programType", "3", "--focals", "4000", "6000", "--alleles", "C", "A", "--log10p", "2", "4",
				"--start", "2000", "--end", "9000", "--score", "0.3" ) + "-2000_9000";
		assertEquals( Arrays.asList( "0.35\t01", "0.65\t10", "1\t00" ), lines( out + ".log" ) );
		List<String> snp = lines( out + ".snp" );
		assertEquals( 8, snp.size() );
		assertEquals( "rs3\t3000\tA\t1", snp.get( 1 ) );
		assertEquals( "rs8\t8000\tC\t0.5", snp.get( 6 ) );
		assertEquals( 9, lines( out + ".legend" ).size() );
		assertEquals( "0 0 0 0 0 0 1 0", lines( out + ".haps" ).get( 0 ) );
		assertEquals( 6, lines( out + ".sample" ).size() );

		// A start before rs1 begins the window at rs1, which carries A on every haplotype here: its
		// r^2 has 0 over 0 and reports 0.
		out = runOn( hapsCopy( "fixed.haps", "0", 1 ), "--programType", "3", "--focals", "4000", "6000", "--alleles", "C", "A", "--log10p", "2", "4",
				"--start", "500", "--end", "9000", "--score", "0.3" ) + "-500_9000";
		assertEquals( "rs1\t1000\tA\t0", lines( out + ".snp" ).get( 0 ) );
		assertEquals( 10, lines( out + ".legend" ).size() );
	}

	/**
	 * Genetic positions 0.05 and 0.12 cM, centred on 6000 (the larger log10 P): distance weights
	 * exp(-sqrt 2) and 1, normalised 0.1956 and 0.8044, so the focal weights are 0.1978 and 0.8022.
	 */
	@Test
	public void typeThreeWeighsByRecombinationMap() throws Exception {
		String out = run( "--programType", "3", "--focals", "4000", "6000", "--alleles", "C", "A", "--log10p", "2", "4",
				"--recombination", EXAMPLE + ".map", "--start", "2000", "--end", "9000", "--score", "0.1" );
		assertEquals( Arrays.asList( "0.1978\t01", "0.8022\t10", "1\t00" ), lines( out + "-2000_9000.log" ) );

		// A single focal has a genetic position SD of 0 and takes the whole weight.
		out = run( "--programType", "3", "--focals", "4000", "--alleles", "C", "--recombination", EXAMPLE + ".map",
				"--start", "2000", "--end", "9000", "--score", "0.5" );
		assertEquals( Arrays.asList( "1\t0" ), lines( out + "-2000_9000.log" ) );
	}

	@Test
	public void optionChecksRejectWrongCombinations() throws Exception {
		assertFails( "Target focal marker bases are not specified",
				"--programType", "1", "--focals", "5000", "--freqs", "0.3", "--score", "1" );
		assertFails( "Type 2 option does not require target focal marker base specified",
				"--programType", "2", "--focals", "5000", "--alleles", "T", "--freqs", "0.3", "--score", "1" );
		assertFails( "Either Log10 P values or recombination rate file should be specified",
				"--programType", "3", "--focals", "4000", "--alleles", "C", "--start", "2000", "--end", "9000", "--score", "0.3" );
		assertFails( "Position of target haplotype start site is larger than first target focal marker position specified",
				"--programType", "3", "--focals", "4000", "--alleles", "C", "--log10p", "2", "--start", "5000", "--end", "9000", "--score", "0.3" );
		assertFails( "Target focal markers basepair positions specified are not in ascending order",
				"--programType", "3", "--focals", "6000", "4000", "--alleles", "A", "C", "--log10p", "2", "4",
				"--start", "2000", "--end", "9000", "--score", "0.3" );
		assertFails( "Unable to find allele specified-A for marker position-5000",
				"--programType", "1", "--focals", "5000", "--alleles", "A", "--freqs", "0.3", "--score", "1" );
	}

	@Test
	public void mismatchedFilesEndWithTheirMessage() throws Exception {
		try {
			runOn( hapsCopy( "nine.haps", "", 2 ), "--programType", "1", "--focals", "5000", "--alleles", "T", "--freqs", "0.3", "--score", "1" );
			fail( "a haplotype file of 9 markers was read against 10" );
		} catch ( IOException ex ) {
			assertEquals( "Num of markers in haplotype file-9 is not the same in legend file-10", ex.getMessage() );
		}

		File map = folder.newFile( "short.map" );
		List<String> records = lines( EXAMPLE + ".map" );
		Files.write( map.toPath(), records.subList( 0, records.size() - 1 ) );
		try {
			run( "--programType", "3", "--focals", "4000", "6000", "--alleles", "C", "A", "--recombination", map.getPath(),
					"--start", "2000", "--end", "9000", "--score", "0.3" );
			fail( "a map without 10000 was matched to the legend" );
		} catch ( IOException ex ) {
			assertEquals( "Num. of markers in legend and recombination rate file do not match", ex.getMessage() );
		}
	}
}
