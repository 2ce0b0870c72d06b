package net.obralix.infra;

/**
 * Switch between mock/prod behaviors; use it inside the
 * module if necessary.
 */
public interface IRunMode {
  /**
   * Selects mock or prod behaviour; the shared mode constant is always prod.
   */
  enum modes {
    mock, prod
  }

  modes mode = modes.prod;
}
