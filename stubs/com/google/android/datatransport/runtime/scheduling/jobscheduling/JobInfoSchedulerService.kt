// Stand-in for the datatransport library's JobScheduler service.
package com.google.android.datatransport.runtime.scheduling.jobscheduling

import android.app.job.JobParameters
import android.app.job.JobService

class JobInfoSchedulerService : JobService() {
  /**
   * Uploads nothing and never calls jobFinished, whereas the library's service uploads and then
   * finishes the job.
   */
  override fun onStartJob(params: JobParameters?) = true

  override fun onStopJob(params: JobParameters?) = false
}
