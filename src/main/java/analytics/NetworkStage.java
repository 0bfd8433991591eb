/*
 * Typed stage that reports its type as NETWORK; the rest comes from TypedStage.
 */
package analytics;

public final class NetworkStage extends TypedStage {

  public NetworkStage(StageParent parent) {
    super(parent);
  }

  @Override
  public final StageType getType() {
    return StageType.NETWORK;
  }
}
