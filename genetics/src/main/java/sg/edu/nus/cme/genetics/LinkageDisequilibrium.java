package sg.edu.nus.cme.genetics;

public class LinkageDisequilibrium {
	
	// Returns {r^2, D'} for two SNPs whose genotypes are coded 1..3, with 4 marking a missing value
	public static double[] computeLD(byte[] snp1, byte[] snp2){
		
		int numAA=0, numAa=0, numaa=0, numBB=0, numBb=0, numbb=0, num_totalcount = 0;
		double pA=0.0,pa=0.0,pB=0.0,pb=0.0;
		int haplocounts[][] = new int[3][3];				
		
		// EM algorithm related data structures
		double epsilon = 0.0000001;
		int MAX_REPS = 5000;
		double[][] em = new double[2][2];
		double[][] em_prev = new double[2][2];
		int numAB_est, numAb_est, numaB_est, numab_est;
		
		double rsquare = -1.0;
		double dprime = -1.0;
		
		if(snp1.length != snp2.length)
			throw new IllegalArgumentException("length of genotypes for specified loci do not match");
		
		// Build haplotype table from SNP data
		for(int i=0; i<snp1.length; i++){
			if(snp1[i]==4 || snp2[i]==4)
				continue;
			// Rows are snp2 genotypes and columns are snp1 genotypes. Any code outside 1..4 throws
			// ArrayIndexOutOfBoundsException.
			haplocounts[snp2[i]-1][snp1[i]-1]++;
		}
		
		for(int i=0; i<3; i++){
			for(int j=0; j<3; j++)
				num_totalcount += haplocounts[i][j];
		}
		numAA = haplocounts[0][0] + haplocounts[1][0] + haplocounts[2][0];
		numAa = haplocounts[0][1] + haplocounts[1][1] + haplocounts[2][1];
		numaa = haplocounts[0][2] + haplocounts[1][2] + haplocounts[2][2];
		numBB = haplocounts[0][0] + haplocounts[0][1] + haplocounts[0][2];
		numBb = haplocounts[1][0] + haplocounts[1][1] + haplocounts[1][2];
		numbb = haplocounts[2][0] + haplocounts[2][1] + haplocounts[2][2];
		
		// Estimating frequencies of single alleles
		pA = (double)(2*numAA + numAa) / (2*(numAA + numAa + numaa));
		pa = 1 - pA;
		pB = (double)(2*numBB + numBb) / (2*(numBB + numBb + numbb));
		pb = 1 - pB;
		
		/* Use the EM algorithm to estimate haplotype frequencies,
		 * since the phase of double heterozygotes is unknown
		*/
		for(int i=0; i<2; i++){
			for(int j=0;j<2; j++)
				em_prev[i][j]=0.25;
		}
		
		// These counts come from genotypes with a known phase. Only haplocounts[1][1], the double
		// heterozygotes, is left for EM to split.
		numAB_est = 2*haplocounts[0][0] + haplocounts[0][1] + haplocounts[1][0];
		numAb_est = 2*haplocounts[2][0] + haplocounts[2][1] + haplocounts[1][0];
		numaB_est = 2*haplocounts[0][2] + haplocounts[0][1] + haplocounts[1][2];
		numab_est = 2*haplocounts[2][2] + haplocounts[2][1] + haplocounts[1][2];
		
		// With no double heterozygotes these counts are exact, so no EM runs.
		if(haplocounts[1][1] < 1){
			em[0][0] = ((double)numAB_est)/(2*num_totalcount);
			em[1][0] = ((double)numAb_est)/(2*num_totalcount);
			em[0][1] = ((double)numaB_est)/(2*num_totalcount);
			em[1][1] = ((double)numab_est)/(2*num_totalcount);
		}
		
		if(haplocounts[1][1] > 0){
			// em is indexed [B/b][A/a]. Because em_prev starts at 0.25, the first step splits
			// double heterozygotes evenly.
			em[0][0] = (numAB_est + (haplocounts[1][1]*em_prev[0][0]*em_prev[1][1])/((em_prev[0][0]*em_prev[1][1])+(em_prev[0][1]*em_prev[1][0])))/(2*num_totalcount);
			em[1][0] = (numAb_est + (haplocounts[1][1]*em_prev[0][1]*em_prev[1][0])/((em_prev[0][0]*em_prev[1][1])+(em_prev[0][1]*em_prev[1][0])))/(2*num_totalcount);
			em[0][1] = (numaB_est + (haplocounts[1][1]*em_prev[0][1]*em_prev[1][0])/((em_prev[0][0]*em_prev[1][1])+(em_prev[0][1]*em_prev[1][0])))/(2*num_totalcount);
			em[1][1] = (numab_est + (haplocounts[1][1]*em_prev[0][0]*em_prev[1][1])/((em_prev[0][0]*em_prev[1][1])+(em_prev[0][1]*em_prev[1][0])))/(2*num_totalcount);
			
			boolean status_em = true;
			for(int i=0; i<2; i++){
				for(int j=0; j<2; j++){
					if( (Math.abs(em[i][j] - em_prev[i][j])) < epsilon )
						status_em = false;
				}
			}
			
			// The loop stops once any single cell moves less than epsilon, or after MAX_REPS
			// passes.
			for(int rep=1; status_em && rep<MAX_REPS; rep++ ){
				// em_prev now aliases the previous matrix. Without a fresh em, the check would
				// compare a matrix with itself and stop.
				em_prev = em;
				double numAAbb_est = (haplocounts[1][1]*em_prev[0][0]*em_prev[1][1])/

				((em_prev[0][0]*em_prev[1][1])+(em_prev[0][1]*em_prev[1][0]));
				double numAaBb_est = (haplocounts[1][1]*em_prev[0][1]*em_prev[1][0])/

				((em_prev[0][0]*em_prev[1][1])+(em_prev[0][1]*em_prev[1][0]));
				em = new double[2][2]; // create a new matrix everytime
				em[0][0] = (numAB_est + numAAbb_est)/(2*num_totalcount);
				em[1][0] = (numAb_est + numAaBb_est)/(2*num_totalcount);
				em[0][1] = (numaB_est + numAaBb_est)/(2*num_totalcount);
				em[1][1] = (numab_est + numAAbb_est)/(2*num_totalcount);
				status_em = true;
				for(int i=0; i<2; i++){
					for(int j=0; j<2; j++){
						if( Math.abs(em[i][j] - em_prev[i][j]) < epsilon )
							status_em = false;
					}
				}
			}
		}
		
		// Assessment of deviation of association from linkage equilibrium
		double[] null_assoc_haplotype = new double[4];
		null_assoc_haplotype[0] = pA*pB;
		null_assoc_haplotype[1] = pA*pb;
		null_assoc_haplotype[2] = pa*pB;
		null_assoc_haplotype[3] = pa*pb;
		double[] assoc_haplotype = new double[4];
		assoc_haplotype[0] = em[0][0]; // from EM
		assoc_haplotype[1] = em[1][0]; // from EM
		assoc_haplotype[2] = em[0][1]; // from EM
		assoc_haplotype[3] = em[1][1]; // from EM
		
		double[] d_square = new double[4];
		for (int i=0; i<4; i++){
			d_square[i] = Math.pow((assoc_haplotype[i] - null_assoc_haplotype[i]),2);
		}
		
		// EM keeps pA and pB as haplotype marginals, so each deviation is ±D and this equals
		// D²/(pA pa pB pb). For example, pA=0.4, pB=0.5 and D=0.05 give about 0.042.
		if (pA!=0.0 && pa!=0.0 && pB!=0.0 && pb!=0.0)
			rsquare = (d_square[0] + d_square[1] + d_square[2] + d_square[3])/(4*pA*pa*pB*pb);
		else
			rsquare = 1.0;
		
		double d = assoc_haplotype[0]-null_assoc_haplotype[0];
		// D' keeps the sign of D. For example, pAB=0.25 with pA=0.4 and pB=0.5 gives D=0.05 and
		// Dmax=min(0.2, 0.3), so D'=0.25.
		if(d >= 0.0){
			double c1 = pA*pb, c2 = pa*pB;
			double denom = (c1<=c2)?c1:c2;
			dprime = d/denom;
		}
		else{
			double c1 = pA*pB, c2 = pa*pb;
			double denom = (c1<=c2)?c1:c2;
			dprime = d/denom;
		}
		double[] ret_vals = new double[2];
		ret_vals[0] = rsquare;
		ret_vals[1] = dprime;

		return ret_vals;
	}
}
