/*
 * Declares Hapfinder's command line for JewelCli, which builds an implementation from the
 * arguments; each @Option getter becomes an option named after it, such as --programType or
 * --focals. The program type decides which optional values are needed: alleles for types 1 and 3,
 * frequencies for types 1 and 2, and for type 3 a start, an end and either log10 P values or a
 * recombination map.
 */
package sg.edu.nus.cme.genetics.programs.hapfinder;

import java.util.List;

import uk.co.flamingpenguin.jewel.cli.Option;

/**
 * Command line options of Hapfinder. A getter with an isX() beside it is optional, and isX()
 * tells whether it was given; the other getters are mandatory.
 */
public interface HapfinderOption {

	@Option( description = "print progress" )
	boolean isVerbose();

	@Option( description = "prefix of the output files" )
	String getOutputFilename();

	@Option( description = "similarity threshold (types 1 and 2) or minimum haplotype score (type 3)" )
	double getScore();

	@Option( description = "1, 2 or 3" )
	int getProgramType();

	@Option( description = "chromosome of the input files" )
	String getChromosome();

	/**
	 * The allele, frequency and log10 P lists give one value per focal, in the same order; the
	 * tests pass focals 4000 6000 with alleles C A.
	 */
	@Option( description = "base-pair positions of the target focal markers, ascending" )
	List<Integer> getFocals();

	@Option( description = "base of each focal marker (types 1 and 3)" )
	List<Character> getAlleles();

	boolean isAlleles();

	@Option( description = "haplotype frequency of each focal marker (types 1 and 2)" )
	List<Double> getFreqs();

	boolean isFreqs();

	@Option( description = "log10 P value of each focal marker (type 3)" )
	List<Double> getLog10p();

	boolean isLog10p();

	/**
	 * The tests expect a start after the first focal to be rejected.
	 */
	@Option( description = "base-pair position of the haplotype start site (type 3)" )
	int getStart();

	boolean isStart();

	@Option( description = "base-pair position of the haplotype end site (type 3)" )
	int getEnd();

	boolean isEnd();

	@Option( description = "HapMap phased legend file" )
	String getLegend();

	@Option( description = "HapMap phased haplotype file" )
	String getHaplotype();

	@Option( description = "sample file, a sample id a line" )
	String getSamples();

	@Option( description = "HapMap recombination map (type 3)" )
	String getRecombination();

	boolean isRecombination();
}
