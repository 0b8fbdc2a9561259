package location;

public interface LocationController {

    void enqueueLocationWork();
}
