/*
 * Brings the service's speech engine up in two guarded steps. It initializes the engine unless it
 * is already initialized or initializing, then opens it with the "front_end_sh" front-end path,
 * the voices directory and two option settings unless it is already open or opening.
 */
package app.license;

import alfanum.co.rs.alfanumtts.AlfanumTTSService;
import app.license2.StorageUtils;

/**
 * Service Inititalisation Task
 */
public class ServiceInitTask implements Runnable {

    public final AlfanumTTSService service;

    public ServiceInitTask(AlfanumTTSService service) {
        super();
        this.service = service;
    }

    @Override
    public void run() {
        if (!AlfanumTTSService.getEngine(service).isInitialized()
                && !AlfanumTTSService.getEngine(service).isInitializing()) {
            AlfanumTTSService.getEngine(service).initialize();
        }
        if (!AlfanumTTSService.getEngine(service).isOpen() && !AlfanumTTSService.getEngine(service).isOpening()) {
            AlfanumTTSService.getEngine(service).open(
                    StorageUtils.getTtsFrontEndPath(service.getApplicationContext(), "front_end_sh"),
                    StorageUtils.getVoicesDir(service.getApplicationContext()),
                    AlfanumTTSService.isSpecialPronunciationEnabled(service),
                    AlfanumTTSService.isCharacterSubstitutionEnabled(service),
                    service.getApplicationContext());
            // Logging is set only when this run opened the engine; an already open engine keeps
            // its setting.
            AlfanumTTSService.getEngine(service).setLogging(AlfanumTTSService.isLogEnabled(service));
        }
    }
}
