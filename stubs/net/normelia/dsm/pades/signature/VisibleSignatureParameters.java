// Stand-in for the maker's net.normelia.dsm library, which can't be had (see README).
package net.normelia.dsm.pades.signature;

public class VisibleSignatureParameters {
}
