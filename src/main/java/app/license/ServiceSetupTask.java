/*
 * Opens the service's speech engine with the "front_end_sh" front-end path, the voices directory
 * and the special-pronunciation and character-substitution settings, then applies the log setting.
 * Unlike the init task, it checks neither the initialized nor the open state, so callers decide
 * when it runs.
 */
package app.license;

import alfanum.co.rs.alfanumtts.AlfanumTTSService;
import app.license2.StorageUtils;

/**
 * Loads the front end and voice data into the speech engine.
 */
public class ServiceSetupTask implements Runnable {

    public final AlfanumTTSService service;

    public ServiceSetupTask(AlfanumTTSService service) {
        super();
        this.service = service;
    }

    @Override
    public void run() {
        AlfanumTTSService.getEngine(service).open(
                StorageUtils.getTtsFrontEndPath(service.getApplicationContext(), "front_end_sh"),
                StorageUtils.getVoicesDir(service.getApplicationContext()),
                AlfanumTTSService.isSpecialPronunciationEnabled(service),
                AlfanumTTSService.isCharacterSubstitutionEnabled(service),
                service.getApplicationContext());
        AlfanumTTSService.getEngine(service).setLogging(AlfanumTTSService.isLogEnabled(service));
    }
}
