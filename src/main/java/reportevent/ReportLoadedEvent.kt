package reportevent

import com.pridalio.android.gamebase.GamebaseInternalReport

/**
 * Posted when the stability report has loaded its stability and logger.
 */
internal class ReportLoadedEvent(val report: GamebaseInternalReport)
