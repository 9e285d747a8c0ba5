package net.dorvotia.cheeselab3;

/**
Stores the revision number for inclusion in sources.
*/
public class BuildInfo {
    /** Current repository revision id. */
    static final String repoid = "1432";
}
