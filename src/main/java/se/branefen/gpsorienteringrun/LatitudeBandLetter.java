package se.branefen.gpsorienteringrun;

/**
 * Maps a latitude to a UTM band letter. Each table entry is the lower edge of the band at the same
 * index, so a latitude gets the last entry not above it.
 */
class LatitudeBandLetter {

	private char[] bands_s = { 'A', 'C', 'D', 'E', 'F', 'G', 
	                           'H', 'J', 'K', 'L', 'M' };

	private int[] lower_i = {-90,  -84,  -72,  -64,  -56, -48, 
	                                    -40,  -32,  -24,  -16,  -8 };

	private char[] bands_n = { 'N', 'P', 'Q', 'R', 'S', 'T', 
	                           'U', 'V', 'W', 'X',  'Z' };

	private int[] upper_i = {0, 8, 16, 24, 32, 40,
	                                 48, 56, 64, 72, 84 };

	/***
	 * 
	 * @param uc
	 */
	public LatitudeBandLetter(UtmConverter uc) {
	}

	/***
	 * 
	 * @param latitude
	 * @return
	 */
	public String toBandLetter(double latitude) {
		// Marker values: default_idx_plus1 when the search ended just before
		// the first band, default_idx when no band was found.
		int default_idx_plus1 = -1;
		// The marker values are -1 and -2. Neither is a valid array index, so a leftover marker is
		// always replaced before lookup.
		int default_idx = default_idx_plus1 - 1;
		
		int i = (int) latitude;
		if (latitude < 0 && latitude > -1) {
			// cast to int rounds toward 0 so i is 0 for a
			// lat of -0.5, not -1 where it is appropriate.
			i = -1;
		}
		
		int idx_plus1 = default_idx;
		
		// Example: 10.3 gives i=10. The first entry above it is 16 at index 2, so the band index
		// is 1, which is 'P'.
		if (i >= 0) {
			// search upper
			for(int index = 0, len = bands_n.length; index < len; index++) {
				// we have exactly equal to the logic in lower
				// because of offset biases.
				if (i == upper_i[index]) {
					idx_plus1 = index;
					break;
				}
				else if (i <= upper_i[index]) {
					idx_plus1 = index - 1;
					break;
				}
			}

			// Before the first band the first band is used
			if (idx_plus1 == default_idx_plus1) {
				idx_plus1 = 0;
			}

			// If we couldn't find the band above, it means
			// we got to the end and should return the last band.
			if (idx_plus1 == default_idx) {
				// Latitudes above 84 find no matching entry and end in 'Z'. Exactly 84 matches the
				// last entry directly.
				idx_plus1 = bands_n.length - 1;
			}
		} else {
			//search lower
			for(int index=0, len = bands_s.length; index < len; index++) {
				if (i == lower_i[index]) {
					idx_plus1 = index;
					break;
				}
				else if (i < lower_i[index]) {
					idx_plus1 = index-1;
					break;
				}
			}
			if (idx_plus1 == default_idx_plus1) {
				idx_plus1 = 0;
			}

			if (idx_plus1 == default_idx) {
				idx_plus1 = bands_s.length - 1;
			}
		}

		if (i >= 0) {
			return String.valueOf(bands_n[idx_plus1]);
		} else {
			return String.valueOf(bands_s[idx_plus1]);
		}
	}
}
