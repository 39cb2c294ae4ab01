package surveys;

import java.util.HashSet;
import java.util.Set;
import surveyapi.SurveyPresenter;

/** Tracks which surveys are shown or being shown. */
public final class DelayedTask implements SurveyPresenter {
    public final Set<String> shown = new HashSet<>();

    public synchronized void resetPresentation() {
        shown.clear();
    }
}
