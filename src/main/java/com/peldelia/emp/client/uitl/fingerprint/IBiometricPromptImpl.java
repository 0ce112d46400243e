/*
 * Biometric authentication backend that starts with a cancellation signal and reports results to a
 * callback.
 */
package com.peldelia.emp.client.uitl.fingerprint;

import android.os.CancellationSignal;
import android.support.annotation.NonNull;

interface IBiometricPromptImpl {

    void authenticate(@NonNull CancellationSignal cancel, @NonNull BiometricPromptManager.OnBiometricIdentifyCallback callback);
}
