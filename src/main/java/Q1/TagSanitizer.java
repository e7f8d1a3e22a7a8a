package Q1;

/**
 * Holds the log tag a TaggedLogger was made with. TaggedLogger only constructs it.
 */
public class TagSanitizer {
    private final String tag;

    public TagSanitizer(String tag) {
        this.tag = tag;
    }
}
