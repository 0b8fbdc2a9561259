package push.sdk.internal.core.network;

public interface RequestBuilder<T> {

    T build();
}
