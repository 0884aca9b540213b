/*
 * Callback through which a highlight tip reports its dismiss button, the only button type.
 */
package coachmark;

/**
 * Told which button of a coach mark was clicked.
 */
public interface CoachMarkListener {

    enum ButtonType {
        DISMISS_BUTTON
    }

    void onButtonClicked(ButtonType button);
}
