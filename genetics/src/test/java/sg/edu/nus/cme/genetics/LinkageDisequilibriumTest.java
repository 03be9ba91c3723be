package sg.edu.nus.cme.genetics;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LinkageDisequilibriumTest {
	
	/**
	 * No double heterozygotes, and the two individuals with a missing value (4) are left out.
	 * The other six carry AB 6, Ab 1, aB 2, ab 3 of 12 haplotypes: pA=7/12, pB=2/3, D=1/2-7/18=1/9,
	 * r^2 = (1/81)/(7/12*5/12*2/3*1/3) = 8/35 and D' = (1/9)/min(7/36, 10/36) = 4/7.
	 */
	@Test
	public void knownPhaseWithMissingValues(){
		byte[] snp1 = {1, 1, 1, 3, 3, 2, 4, 1};
		byte[] snp2 = {1, 1, 2, 3, 2, 1, 1, 4};
		double[] ld = LinkageDisequilibrium.computeLD(snp1, snp2);
		assertEquals(8.0 / 35, ld[0], 1e-9);
		assertEquals(4.0 / 7, ld[1], 1e-9);
	}
	
	/**
	 * AA BB, AA Bb and Aa bb give AB 3, Ab 2, ab 1 and no aB, so EM puts the double heterozygote
	 * Aa Bb on AB/ab: AB=1/2, Ab=1/4, ab=1/4, pA=3/4, pB=1/2, D=1/8, r^2 = (1/64)/(3/64) = 1/3 and
	 * D' = (1/8)/min(3/8, 1/8) = 1. An even split without EM would give r^2 = 1/12.
	 */
	@Test
	public void doubleHeterozygotesArePhasedByEm(){
		byte[] snp1 = {1, 1, 2, 2};
		byte[] snp2 = {1, 2, 3, 2};
		double[] ld = LinkageDisequilibrium.computeLD(snp1, snp2);
		assertEquals(1.0 / 3, ld[0], 1e-4);
		assertEquals(1.0, ld[1], 1e-4);
	}
}
