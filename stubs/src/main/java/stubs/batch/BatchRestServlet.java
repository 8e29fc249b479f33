/*
 * Stands in for the application server's batch REST API (setting CF.DM.BATCH.REST.URL), through which the JSR-352
 * jobs of META-INF/batch-jobs were started. It runs in the application and hands on to the batch runtime
 * (BatchRuntime.getJobOperator()):
 *   POST /ibm/api/batch/jobinstances              {"jobXMLName":"<job>","jobParameters":{"name":"value",...}}
 *                                                 starts the job; answers 201 with its execution (below)
 *   GET  /ibm/api/batch/jobexecutions/<id>        the execution: executionId, instanceId, jobName, batchStatus,
 *                                                 exitStatus, createTime, startTime, endTime, jobParameters
 *   PUT  /ibm/api/batch/jobexecutions/<id>?action=stop   asks the running execution to stop
 * A job or execution that does not exist answers 404, a body without jobXMLName 400. Sign-in as for the rest of the
 * application (basic authentication).
 */
package stubs.batch;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import javax.batch.operations.JobOperator;
import javax.batch.operations.NoSuchJobExecutionException;
import javax.batch.runtime.BatchRuntime;
import javax.batch.runtime.JobExecution;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

@WebServlet(urlPatterns = "/ibm/api/batch/*")
public class BatchRestServlet extends HttpServlet
{
    private static final long serialVersionUID = 1L;

    private final ObjectMapper mapper = new ObjectMapper();

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        if (!"/jobinstances".equals(request.getPathInfo()))
        {
            response.sendError(404);
            return;
        }
        // Only jobXMLName and jobParameters are read, and the job is looked up in this application
        // alone. The application server's API takes applicationName and moduleName in the body to
        // choose the application.
        JsonNode body = mapper.readTree(request.getInputStream());
        if (body == null || !body.hasNonNull("jobXMLName"))
        {
            response.sendError(400, "jobXMLName missing");
            return;
        }
        Properties parameters = new Properties();
        JsonNode given = body.path("jobParameters");
        given.fieldNames().forEachRemaining(name -> parameters.setProperty(name, given.get(name).asText()));
        JobOperator operator = BatchRuntime.getJobOperator();
        long executionId;
        try
        {
            executionId = operator.start(body.get("jobXMLName").asText(), parameters);
        }
        catch (RuntimeException e)
        {
            response.sendError(404, String.valueOf(e.getMessage()));
            return;
        }
        response.setStatus(201);
        // The answer is the job execution, where the application server's API answers a submitted
        // job with its job instance.
        write(response, operator.getJobExecution(executionId), operator);
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        JobOperator operator = BatchRuntime.getJobOperator();
        JobExecution execution = execution(request, response, operator);
        if (execution != null)
            write(response, execution, operator);
    }

    @Override
    protected void doPut(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        JobOperator operator = BatchRuntime.getJobOperator();
        JobExecution execution = execution(request, response, operator);
        if (execution == null)
            return;
        if (!"stop".equals(request.getParameter("action")))
        {
            response.sendError(400, "action must be stop");
            return;
        }
        operator.stop(execution.getExecutionId());
        write(response, operator.getJobExecution(execution.getExecutionId()), operator);
    }

    private static JobExecution execution(HttpServletRequest request, HttpServletResponse response, JobOperator operator) throws IOException
    {
        String path = request.getPathInfo() == null ? "" : request.getPathInfo();
        try
        {
            JobExecution execution = path.startsWith("/jobexecutions/")
                    ? operator.getJobExecution(Long.parseLong(path.substring("/jobexecutions/".length()))) : null;
            if (execution != null)
                return execution;
        }
        catch (NumberFormatException | NoSuchJobExecutionException e)
        {
            // answered below
        }
        response.sendError(404);
        return null;
    }

    private void write(HttpServletResponse response, JobExecution execution, JobOperator operator) throws IOException
    {
        // The JSON has no _links entries, which the application server's API adds to its answers.
        Map<String, Object> json = new LinkedHashMap<String, Object>();
        json.put("executionId", execution.getExecutionId());
        json.put("instanceId", operator.getJobInstance(execution.getExecutionId()).getInstanceId());
        json.put("jobName", execution.getJobName());
        json.put("batchStatus", String.valueOf(execution.getBatchStatus()));
        json.put("exitStatus", execution.getExitStatus());
        json.put("createTime", execution.getCreateTime());
        json.put("startTime", execution.getStartTime());
        json.put("endTime", execution.getEndTime());
        json.put("jobParameters", execution.getJobParameters());
        response.setContentType("application/json");
        mapper.writeValue(response.getOutputStream(), json);
    }
}
