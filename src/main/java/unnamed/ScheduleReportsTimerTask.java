/*
 * On each timer run, goes through every customer serial number and derives a product type from it.
 * For each enabled schedule of that product's schedule manager that is due at the product's
 * current time, it creates a job request, tags the scheduler as requester, and puts the request on
 * the job queue. The queue's return code is only logged.
 */
package unnamed;

import java.util.TimerTask;

import wc.cf.server.cfsJobRequestData;
import wc.utils.jobqueue.jobQueue;
import wc.utils.logging.logging;

public class ScheduleReportsTimerTask extends TimerTask {

    private static String TASK_NAME = "ScheduleReportsTimerTaskImpl";

    @Override
    public void run() {
        final String METHOD_NAME = "run";

        for(String customerSerial:MetricServerConfig.getCustomers().getSerialNumbers()) {
            if(logging.getInstance().pminReady()) {
                logging.getInstance().pmin(TASK_NAME, METHOD_NAME, "Checking customer serial number: "+customerSerial);
            }
            // The product type selects which schedule manager and which schedule settings apply to
            // this customer.
            ProductType pt = ProductType.fromSerialNumber(customerSerial);

            for(ScheduleEntry scheduleEntry:MetricServerConfig.getScheduleManager(pt).getSchedules()) {
                if(!scheduleEntry.isEnabled())continue;
                ReportSchedule schedule = scheduleEntry.getSchedule();

                // Whether a schedule is due is judged against the time given by the product's
                // schedule settings, not the system clock directly.
                if(!schedule.isDue(MetricServerConfig.getScheduleSettings(pt).getCurrentTime()))continue;


                if(logging.getInstance().pminReady()) {
                    logging.getInstance().pmin(TASK_NAME, METHOD_NAME, "READY: "+schedule.getName()+":"+schedule.getId());
                }

                cfsJobRequestData jrd = MetricServerConfig.getScheduleManager(pt).createJobRequest(scheduleEntry, true);
                // Mark the job as queued by the scheduler
                jrd.setRequester("Scheduler");
                // rc is not checked, so an enqueue the queue refuses shows only in the log line
                // below.
                int rc = jobQueue.getInstance().enqueue(jrd,false);

                if(logging.getInstance().pminReady()) {
                    logging.getInstance().pmin(TASK_NAME, METHOD_NAME, "QUEUED: "+schedule.getName()+" w/ return "+rc);
                }
            }
        }
    }
}
