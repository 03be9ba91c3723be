package sg.edu.nus.cme.genetics;

/* class represents a marker (SNP) of a chromosome with its two allele codes, ordered by start position */
public class Marker implements Comparable<Marker> {
	
	private String id;
	private String chromosome;
	private int positionStart;
	private String[] alleles;
	
	public Marker(String id, String chromosome, int positionStart, String[] alleles){
		this.id = id;
		this.chromosome = chromosome;
		this.positionStart = positionStart;
		this.alleles = alleles;
	}
	
	public String getId(){
		return id;
	}
	
	public int getPositionStart(){
		return positionStart;
	}
	
	public String[] getAlleles(){
		return alleles;
	}
	
	/**
	 * Markers at the same start position compare equal, so a sorted set keeps only the first.
	 */
	public int compareTo(Marker marker){
		return Integer.compare(positionStart, marker.positionStart);
	}
}
