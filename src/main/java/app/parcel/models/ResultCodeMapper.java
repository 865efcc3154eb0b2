package app.parcel.models;

abstract class ResultCodeMapper {

	// Returns the value whose zero-based position matches, or 1 if none does.
	static int indexToValue(int type) {
		// Position i holds i + 1.
		int[] ver = {1, 2, 3, 4, 5, 6};
		int size = ver.length;
		for (int i = 0; i < size; ++i) {
			int version = ver[i];
			// a zero value unboxes null and throws NullPointerException
			if ((version != 0 ? version-1 : null) == type) return version;
		}
		// Type 0 gives 1 and type 5 gives 6. Out-of-range input, such as -1 or 6, also gives 1.
		return 1;
	}
}
