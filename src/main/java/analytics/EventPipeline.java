/*
 * Builds a fixed chain of five stages, each constructed around the one before it. Flush,
 * foreground and background calls go only to the last stage.
 */
package analytics;

public final class EventPipeline {

  protected FirstStage firstStage;
  protected SecondStage secondStage;
  protected ThirdStage thirdStage;
  protected FourthStage fourthStage;
  protected LastStage lastStage;

  public EventPipeline() {
    firstStage = new FirstStage();
    secondStage = new SecondStage(firstStage);
    thirdStage = new ThirdStage(secondStage);
    fourthStage = new FourthStage(thirdStage);
    lastStage = new LastStage(fourthStage);
  }

  public final void flush() {
    lastStage.flush(null);
  }

  public final void onForeground(PipelineEvent event) {
    // Copies the field into a local so that the null check and the call use the same reference.
    Stage last = lastStage;
    if (last != null) {
      last.onForeground(event);
    }
  }

  public final void onBackground(PipelineEvent event) {
    Stage last = lastStage;
    if (last != null) {
      last.onBackground(event);
    }
  }
}
