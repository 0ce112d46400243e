/*
 * Only a container for an empty interface, used as the callback's type.
 */
package com.peldelia.emp.client.uitl.fingerprint;

/**
 * Fingerprint prompt manager; holds the callback type that IBiometricPromptImpl reports to.
 */
public class BiometricPromptManager {

    public interface OnBiometricIdentifyCallback {
    }
}
