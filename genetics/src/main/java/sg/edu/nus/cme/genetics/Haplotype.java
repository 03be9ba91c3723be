package sg.edu.nus.cme.genetics;

/* class represents one phased haplotype: an allele (0 or 1) per marker */
public class Haplotype {
	
	private byte[] alleles;
	
	public Haplotype(byte[] alleles){
		this.alleles = alleles;
	}
	
	public int getNumMarkers(){
		return alleles.length;
	}
	
	/**
	 * Markers are numbered from 1.
	 */
	public byte getAllele(int marker){
		return alleles[marker - 1];
	}
}
