/* Stand-in for the Tapsell SDK's network result callback (no registry here serves the SDK). */
package ir.tapsell.sdk;

import retrofit2.Call;

public interface ResultCallback<T, E> {
    void onError(Call<T> call, E errorModel);

    void onFailure(Call<T> call, Throwable error);

    void onSuccess(Call<T> call, T response);
}
