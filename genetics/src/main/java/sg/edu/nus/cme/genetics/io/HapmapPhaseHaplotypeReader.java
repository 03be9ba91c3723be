package sg.edu.nus.cme.genetics.io;

import java.io.IOException;

import sg.edu.nus.cme.genetics.Haplotype;

/**
 * Reads a HapMap phased haplotype file: one haplotype a line, an allele per legend marker, two
 * lines a sample.
 */
public class HapmapPhaseHaplotypeReader extends HapmapFileReader<Haplotype> {
	
	public HapmapPhaseHaplotypeReader(String filename) throws IOException {
		super(filename, false, 1);
	}
	
	protected Haplotype parse(String[] fields){
		byte[] alleles = new byte[fields.length];
		for(int i=0; i<fields.length; i++){
			alleles[i] = Byte.parseByte(fields[i]);
		}
		return new Haplotype(alleles);
	}
}
