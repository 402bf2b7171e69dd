package app.sync;

/**
 * {@link ThermostatTask} completion listener.
 */
public interface CompletionListener
{
    /**
     * Fires when {@link ThermostatTask#execute} completes.
     */
    void onComplete();
}
