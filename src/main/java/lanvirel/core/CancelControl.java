package lanvirel.core;

public interface CancelControl extends CancelToken {

    void setDeadline(int deadlineMs);

    boolean isActive();

}
