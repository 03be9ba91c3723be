package sg.edu.nus.cme.genetics.io;

import java.io.IOException;

import sg.edu.nus.cme.genetics.Marker;

/**
 * Reads a HapMap phased legend file: a header line "rs position 0 1", then "id position allele0
 * allele1" a marker. The file holds one chromosome, which is named by the caller.
 */
public class HapmapPhaseLegendReader extends HapmapFileReader<Marker> {
	
	private String chromosome;
	
	public HapmapPhaseLegendReader(String filename, String chromosome) throws IOException {
		super(filename, true, 4);
		this.chromosome = chromosome;
	}
	
	protected Marker parse(String[] fields){
		return new Marker(fields[0], chromosome, Integer.parseInt(fields[1]), new String[]{fields[2], fields[3]});
	}
}
