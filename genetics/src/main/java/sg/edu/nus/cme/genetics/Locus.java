package sg.edu.nus.cme.genetics;

/* class represents a SNP (or an allele) in a single locus */
public class Locus {
	
	/**
	 * These fields are set only by the constructor and have no setters.
	 */
	private String id;
	private int chromosome;
	private int position;
	
	public Locus(String id, int chr, int pos){
		this.id = id;
		chromosome = chr;
		position = pos;
	}
	
	public String getId(){
		return id;
	}
	
	public int getChromosome(){
		return chromosome;
	}
	
	public int getPosition(){
		return position;
	}
}
