package net.obralix.infra;

public interface EnvironmentConfig {
  /**
   * Defaults to prod.
   */
  enum Environment2 {mock, prod}

  public static final Environment2 defaultEnvironment = Environment2.prod;

  /**
   * The environment this build talks to: the default, so the real protocol is used.
   */
  public static final Environment2 currentEnvironment = defaultEnvironment;
}
