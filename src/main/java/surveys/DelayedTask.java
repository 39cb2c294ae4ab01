/*
 * A SurveyPresenter whose reset method returns at once without any effect.
 */
package surveys;

import surveyapi.SurveyPresenter;

/** The survey presenter; no survey is shown here, so there is no presentation state to forget. */
public final class DelayedTask implements SurveyPresenter {
    public void resetPresentation() {
    }
}
