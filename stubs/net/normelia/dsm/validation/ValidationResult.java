// Stand-in for the maker's net.normelia.dsm library, which can't be had (see README).
package net.normelia.dsm.validation;

import java.security.cert.X509Certificate;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

// The outcome of one signature: its signer certificate
@Getter
@AllArgsConstructor
public class ValidationResult {
    private final List<X509Certificate> certificateList;
}
