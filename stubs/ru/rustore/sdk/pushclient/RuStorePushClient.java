// Stand-in for the push SDK's client, which no registry serves: only what the app calls. It hands
// out one token for the initialised project; nothing is sent to a push service.
package ru.rustore.sdk.pushclient;

import android.app.Application;

import java.util.UUID;
import java.util.function.Consumer;

public final class RuStorePushClient {
  public static final RuStorePushClient INSTANCE = new RuStorePushClient();

  private String project;
  private String token;

  private RuStorePushClient() {}

  public synchronized void init(Application application, String projectId) {
    if (projectId.equals(project)) return;
    project = projectId;
    // The token is made here from the project id, a colon and a random UUID, and AppStartTest
    // checks that prefix. The SDK's tokens are issued by its push service.
    token = projectId + ":" + UUID.randomUUID();
  }

  public synchronized Task<String> getToken() {
    return project == null ? new Task<>(null, new IllegalStateException("Push client is not initialised"))
        : new Task<>(token, null);
  }

  /** A task that has already finished: each listener runs at once if its outcome happened. */
  public static final class Task<T> {
    private final T result;
    private final Throwable error;

    Task(T result, Throwable error) {
      this.result = result;
      this.error = error;
    }

    public Task<T> addOnSuccessListener(Consumer<T> listener) {
      if (error == null) listener.accept(result);
      return this;
    }

    public Task<T> addOnFailureListener(Consumer<Throwable> listener) {
      if (error != null) listener.accept(error);
      return this;
    }
  }
}
