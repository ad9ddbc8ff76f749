/*
 * Runs the recovery check, then re-arms the alarm; false means the work finished synchronously,
 * and onStopJob's false asks for no retry.
 */
package br.com.soldador.tv;

import android.app.job.JobParameters;
import android.app.job.JobService;

public class StartupRecoveryJob extends JobService {

    @Override
    public boolean onStartJob(JobParameters parameters) {
        StartupRecovery.check(
                this, "Verificação periódica do Android");
        StartupRecovery.schedule(this);
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters parameters) {
        return false;
    }
}
