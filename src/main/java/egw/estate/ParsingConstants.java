package egw.estate;

/**
 * Process-wide static flags; StoreMaster's is set and cleared by ParseStoreMaster.doInBackground.
 */
public class ParsingConstants {
    /**
     * Use this to keep track of whether a master store parse is in-progress
     */
    public static class StoreMaster {
        public static boolean isParsing = false;
    }

    /**
     * Use this to keep track of whether a store parse is in-progress
     */
    public static class Store {
        public static boolean isParsing = false;
    }
}
