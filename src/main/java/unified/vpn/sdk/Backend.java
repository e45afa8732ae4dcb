/*
 * Callback-based contract for one carrier's backend: login and logout, user and traffic queries,
 * locations, purchases and the access token. Each operation has overloads that add Bundles, and
 * results arrive through Callback or CompletableCallback. The token and the login state can also
 * be read synchronously. CarrierBackend offers the same operations as Bolts tasks.
 */
package unified.vpn.sdk;

import android.os.Bundle;

import androidx.annotation.NonNull;

/** The partner backend of one carrier. Every result is delivered on the SDK's callback executor. */
public interface Backend {
    /**
     * The overloads differ only in the Bundles they take; in CarrierBackend.login the extras
     * travel in the CarrierLoginEvent posted after a successful login.
     */
    void login(@NonNull AuthMethod auth, @NonNull Callback<User> callback);

    void login(@NonNull AuthMethod auth, @NonNull Bundle extras, @NonNull Callback<User> callback);

    void login(@NonNull AuthMethod auth, @NonNull Bundle extras, @NonNull Bundle analyticsExtras, @NonNull Callback<User> callback);

    void logout(@NonNull CompletableCallback callback);

    void logout(@NonNull Bundle analyticsExtras, @NonNull CompletableCallback callback);

    void currentUser(@NonNull Callback<User> callback);

    void currentUser(@NonNull Bundle analyticsExtras, @NonNull Callback<User> callback);

    void remainingTraffic(@NonNull Callback<RemainingTraffic> callback);

    void remainingTraffic(@NonNull Bundle analyticsExtras, @NonNull Callback<RemainingTraffic> callback);

    void locations(@NonNull ConnectionType connectionType, @NonNull Callback<AvailableLocations> callback);

    void locations(@NonNull ConnectionType connectionType, @NonNull Bundle analyticsExtras, @NonNull Callback<AvailableLocations> callback);

    void purchase(@NonNull String rawJson, @NonNull CompletableCallback callback);

    void purchase(@NonNull String rawJson, @NonNull Bundle analyticsExtras, @NonNull CompletableCallback callback);

    /**
     * PartnerApi.purchase sends type beside rawJson as the form's type field.
     */
    void purchase(@NonNull String rawJson, @NonNull String type, @NonNull CompletableCallback callback);

    void purchase(@NonNull String rawJson, @NonNull String type, @NonNull Bundle analyticsExtras, @NonNull CompletableCallback callback);

    void deletePurchase(int purchaseId, @NonNull CompletableCallback callback);

    void deletePurchase(int purchaseId, @NonNull Bundle analyticsExtras, @NonNull CompletableCallback callback);

    void getAccessToken(@NonNull Callback<String> callback);

    /**
     * The blocking form is declared non-null, unlike what a callback may deliver on failure.
     */
    @NonNull
    String getAccessToken();

    void isLoggedIn(@NonNull Callback<Boolean> callback);

    boolean isLoggedIn();

    /**
     * The returned subscription is what the caller keeps in order to stop listening.
     */
    @NonNull
    ObservableSubscription listenIsLoggedIn(@NonNull Callback<Boolean> callback);
}
