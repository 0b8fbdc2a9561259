package app.core;

public interface LogErrorListener {

    void initFirebase();
}
