/*
 * Stores genotype byte arrays keyed by locus id and builds new instances from them. merge keeps
 * the loci shared with another instance and joins their arrays, while sieveGenotypes picks the
 * same positions out of every locus; neither changes existing maps.
 */
package sg.edu.nus.cme.genetics;

import java.util.HashMap;

import org.apache.commons.collections.primitives.ArrayByteList;

public class Genotypes {
	/**
	 * The map holds the callers' arrays themselves, so later edits to those arrays show up here.
	 */
	private HashMap<String, byte[]> genotypes;
	
	public Genotypes(){
		genotypes = new HashMap<String, byte[]>();
	}
	
	/**
	 * A second call with an existing id replaces its array.
	 */
	public void addGenotypes(String id, byte[] genotypes){
		this.genotypes.put(id, genotypes);
	}
	
	public byte[] removeGenotypes(String id){
		return genotypes.remove(id);
	}
	
	public byte[] getGenotypes(String id){
		return genotypes.get(id);
	}
	
	public boolean hasLocus(String id){
		return genotypes.containsKey(id);
	}
	
	public String[] getLoci(){
		return genotypes.keySet().toArray(new String[0]);
	}
	
	public int numLoci(){
		return genotypes.size();
	}
	
	/**
	 * For shared loci this instance's bytes come first: {1,2} merged with {3} gives {1,2,3}.
	 */
	public Genotypes merge(Genotypes geno){
		Genotypes mergedGenotype = new Genotypes();
		String[] loci = getLoci();
		for(int i=0; i<loci.length; i++){
			if( geno.hasLocus(loci[i]) ){
				byte[] g1 = genotypes.get(loci[i]);
				byte[] g2 = geno.getGenotypes(loci[i]);
				// perform the merging
				ArrayByteList genoList = new ArrayByteList();
				for(int j=0; j<g1.length; j++){
					genoList.add(g1[j]);
				}
				for(int j=0; j<g2.length; j++){
					genoList.add(g2[j]);
				}
				mergedGenotype.addGenotypes(loci[i], genoList.toArray());
			}
		}
		return mergedGenotype;
	}
	
	/**
	 * The output keeps the order of positions and allows repeats: positions {2,0,2} on {5,6,7}
	 * give {7,5,7}.
	 */
	public Genotypes sieveGenotypes(int[] positions){
		Genotypes sievedGenotype = new Genotypes();
		String[] loci = getLoci();
		for(int i=0; i<loci.length; i++){
			byte[] g1 = genotypes.get(loci[i]);
			// perform the sieving
			ArrayByteList genoList = new ArrayByteList();
			for(int p=0; p<positions.length; p++){
				// One bad position on any locus throws, and the partial result is discarded.
				if(positions[p]<g1.length && positions[p]>=0){
					genoList.add(g1[positions[p]]);
				}
				else{
					throw new IllegalArgumentException("Genotypes: position specified is an invalid value");
				}
			}
			sievedGenotype.addGenotypes(loci[i], genoList.toArray());
		}
		return sievedGenotype;
	}
}
