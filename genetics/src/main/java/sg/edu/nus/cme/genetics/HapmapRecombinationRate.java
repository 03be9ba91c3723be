package sg.edu.nus.cme.genetics;

/* class represents a record of a HapMap recombination map: a base-pair position and its genetic position in cM */
public class HapmapRecombinationRate implements Comparable<HapmapRecombinationRate> {
	
	private String chromosome;
	private int position;
	private double geneticPos;
	
	public HapmapRecombinationRate(String chromosome, int position, double geneticPos){
		this.chromosome = chromosome;
		this.position = position;
		this.geneticPos = geneticPos;
	}
	
	public int getPosition(){
		return position;
	}
	
	public double getGeneticPos(){
		return geneticPos;
	}
	
	public int compareTo(HapmapRecombinationRate rate){
		return Integer.compare(position, rate.position);
	}
}
