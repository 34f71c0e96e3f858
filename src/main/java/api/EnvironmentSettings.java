package api;

public interface EnvironmentSettings {
    void setEnvironment(String environment, String region);
}
