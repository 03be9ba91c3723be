package sg.edu.nus.cme.genetics.io;

import java.io.IOException;

import sg.edu.nus.cme.genetics.HapmapRecombinationRate;

/**
 * Reads a HapMap recombination map: a header line "position COMBINED_rate(cM/Mb)
 * Genetic_Map(cM)", then "position rate geneticPosition" a line. The file holds one chromosome,
 * which is named by the caller.
 */
public class HapmapRecombinationRateReader extends HapmapFileReader<HapmapRecombinationRate> {
	
	private String chromosome;
	
	public HapmapRecombinationRateReader(String filename, String chromosome) throws IOException {
		super(filename, true, 3);
		this.chromosome = chromosome;
	}
	
	protected HapmapRecombinationRate parse(String[] fields){
		return new HapmapRecombinationRate(chromosome, Integer.parseInt(fields[0]), Double.parseDouble(fields[2]));
	}
}
