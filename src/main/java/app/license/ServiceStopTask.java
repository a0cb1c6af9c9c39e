/*
 * Calls AlfanumTTSService.checkActivation for the held service each time it runs, and does nothing
 * else.
 */
package app.license;

import alfanum.co.rs.alfanumtts.AlfanumTTSService;

public class ServiceStopTask implements Runnable{

    public final AlfanumTTSService service;

    public ServiceStopTask(AlfanumTTSService service) {
        super();
        this.service = service;
    }

    @Override
    public void run() {
        AlfanumTTSService.checkActivation(service);
    }



}
