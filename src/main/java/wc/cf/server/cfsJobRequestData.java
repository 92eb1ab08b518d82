/*
 * Runs one report into a file when the job queue's worker calls performJob, and returns the
 * outcome through the job's message and the boolean result. The output path's extension picks the
 * writer. The report itself comes from MetricReportGenerator, with the product's session and query
 * context in the default locale.
 */
package wc.cf.server;

import java.io.IOException;
import java.util.Locale;
import java.util.NoSuchElementException;

import unnamed.CancellationToken;
import unnamed.FileWriterOutput;
import unnamed.MetricReportGenerator;
import unnamed.PdfFileWriterOutput;
import unnamed.ProductType;
import unnamed.QueryContext;
import unnamed.ReportQueryOptions;
import unnamed.ReportSession;
import unnamed.WriterOutput;
import unnamed.ZipFileWriterOutput;

/**
 * A queued job that runs a report of a product into a file. The file's extension picks the format:
 * "x.pdf" is a PDF, "x.zip" a zip holding "x.html", anything else HTML.
 */
public class cfsJobRequestData extends CancellationToken {

    private final ProductType product;
    private final String reportTitle;
    private final String outputPath;
    /**
     * Volatile, so a requester set on one thread is seen by reads on another thread without
     * locking.
     */
    private volatile String requester = "";

    public cfsJobRequestData(ProductType product, String reportTitle, String outputPath) {
        super("jobQueueDataReport", 0);
        this.product = product;
        this.reportTitle = reportTitle;
        this.outputPath = outputPath;
        setDescription("Run report " + reportTitle);
    }

    public String getRequester() {
        return requester;
    }

    /**
     * @param requester who queued the job, such as "Scheduler"
     */
    public void setRequester(String requester) {
        this.requester = requester;
    }

    @Override
    public boolean performJob() {
        try {
            // Only a trailing lower-case .pdf or .zip is swapped: "/r/a.pdf" gives "/r/a.html",
            // while "/r/a.txt" and "/r/a.PDF" stay as they are and go to the plain HTML writer.
            String html = outputPath.replaceAll("\\.(pdf|zip)$", ".html");
            WriterOutput output = outputPath.endsWith(".pdf") ? new PdfFileWriterOutput(html)
                    : outputPath.endsWith(".zip") ? new ZipFileWriterOutput(html) : new FileWriterOutput(outputPath);
            new MetricReportGenerator().generate(output, new ReportQueryOptions(reportTitle),
                    new ReportSession(product, Locale.getDefault()), QueryContext.forProduct(product));
            output.closeOutput();
            // The message names output.getPath(), not outputPath, and is set only after the writer
            // is closed.
            setMessage("Report " + reportTitle + " written to " + output.getPath());
            return true;
        } catch (NoSuchElementException | IOException | WriterOutput.OutputException e) {
            setMessage(e.getMessage());
            return false;
        }
    }
}
