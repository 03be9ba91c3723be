/*
 * Tests two Genotypes operations: merging keeps only the loci found in both tables, and sieving
 * picks genotypes by position.
 */
package sg.edu.nus.cme.genetics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class GenotypesTest {
	
	@Test
	public void mergeKeepsSharedLociWithThisTableFirst(){
		Genotypes first = new Genotypes();
		first.addGenotypes("rs1", new byte[]{1, 2});
		first.addGenotypes("rs2", new byte[]{3});
		Genotypes second = new Genotypes();
		second.addGenotypes("rs1", new byte[]{4});
		second.addGenotypes("rs3", new byte[]{5});
		
		// rs1 is the only locus in both tables, so it is the only one kept, with this table's 1, 2
		// followed by the other's 4; rs2 and rs3 drop out.
		Genotypes merged = first.merge(second);
		assertEquals(1, merged.numLoci());
		assertArrayEquals(new byte[]{1, 2, 4}, merged.getGenotypes("rs1"));
		assertFalse(merged.hasLocus("rs2"));
	}
	
	@Test
	public void sievePicksPositionsAndRejectsAnInvalidOne(){
		Genotypes genotypes = new Genotypes();
		genotypes.addGenotypes("rs1", new byte[]{1, 2, 3});
		// Positions count from 0 and may repeat, so 2, 0, 2 on 1, 2, 3 gives 3, 1, 3.
		assertArrayEquals(new byte[]{3, 1, 3}, genotypes.sieveGenotypes(new int[]{2, 0, 2}).getGenotypes("rs1"));
		try{
			// With 3 genotypes the last valid position is 2, so 3 must throw before the
			// AssertionError is reached.
			genotypes.sieveGenotypes(new int[]{0, 3});
			throw new AssertionError("position 3 of 3 genotypes was accepted");
		}
		catch(IllegalArgumentException ex){
			assertEquals("Genotypes: position specified is an invalid value", ex.getMessage());
		}
	}
}
