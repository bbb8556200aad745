// Stand-in for the maker's net.normelia.dsm library, which can't be had (see README).
package net.normelia.dsm.cades;

public class ExternalSigningParameters {
    private boolean isExternalSigning;

    public void setIsExternalSigning(boolean isExternalSigning) {
        this.isExternalSigning = isExternalSigning;
    }
}
