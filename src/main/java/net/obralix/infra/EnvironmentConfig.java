package net.obralix.infra;

public interface EnvironmentConfig {
  /**
   * Defaults to prod.
   */
  enum Environment2 {mock, prod}

  public static final Environment2 defaultEnvironment = Environment2.prod;
}
