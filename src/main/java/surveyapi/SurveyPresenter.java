package surveyapi;

/** Shows surveys. */
public interface SurveyPresenter {
}
