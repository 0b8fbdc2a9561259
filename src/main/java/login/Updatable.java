package login;

public interface Updatable {

    void updateLastLogin();
}
