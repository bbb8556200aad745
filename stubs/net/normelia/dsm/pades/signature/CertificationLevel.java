// Stand-in for the maker's net.normelia.dsm library, which can't be had (see README).
package net.normelia.dsm.pades.signature;

public enum CertificationLevel {
    NONE, CERTIFIED_FORM_FILLING, CERTIFIED_FORM_FILLING_AND_ANNOTATIONS, CERTIFIED_NO_CHANGES_ALLOWED
}
