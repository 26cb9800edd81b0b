/*
 * Exposes the ADMIN-only REST endpoints under /job for listing and counting jobs, reading a job's
 * files and the JCL library files, and submitting, restarting, acting on, updating, releasing and
 * purging jobs. Each method turns query, path or body values into one call on the injected
 * JobService, or on static APIUtils helpers for library lookups. It then maps the outcome to an
 * HTTP status and a text or JSON body. No request state is kept in the controller beyond that
 * injected service. Error mapping differs per endpoint: some return 500, some 400, some 404, and a
 * few let exceptions reach the runtime uncaught.
 */
package com.welbenex.api.controller;

import com.welbenex.api.dto.JobDetails;
import com.welbenex.api.dto.JobFile;
import com.welbenex.api.dto.JobInList;
import com.welbenex.api.dto.JobListFilter;
import com.welbenex.api.dto.RestartJobDTO;
import com.welbenex.api.dto.SubmitJobFileDTO;
import com.welbenex.api.dto.files.DownloadFileRequestDTO;
import com.welbenex.api.dto.files.NumberOfRecordsDTO;
import com.welbenex.api.enums.PurgeJobEnum;
import com.welbenex.api.services.JobService;
import com.welbenex.api.utils.APIUtils;
import com.welbenex.ebp.EBP;
import com.welbenex.ebp.EBPConfig;

import jakarta.annotation.security.RolesAllowed;
import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.GenericEntity;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.UriInfo;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;

/**
 * Every endpoint below inherits this class-level ADMIN role requirement, so any method added here
 * sits behind the same check.
 */
@Path("/job")
@RolesAllowed("ADMIN")
public class JobController {
    /**
     * Container-injected service used by every endpoint except searchFiles, searchFilesWithJCLLib
     * and the two file-name or file-path downloads, which go to APIUtils or the file system
     * directly.
     */
    @Inject
    JobService jobService;

    /**
     * Each filter parameter the client leaves out arrives as null and goes unchanged into
     * JobListFilter. How nulls, start, size and sorting are applied is decided there and in
     * JobService.
     */
    @GET
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getJobs(@QueryParam("id") Integer id, @QueryParam("name") String name, @QueryParam("propertyClass") String propertyClass,
            @QueryParam("initiator") String initiator, @QueryParam("status") String status, @QueryParam("statuscode") String statuscode,
            @QueryParam("statusmessage") String statusmessage, @QueryParam("user") String user, @QueryParam("added") String added,
            @QueryParam("started") String started, @QueryParam("finished") String finished, @QueryParam("duration") String duration,
            @QueryParam("queue") String queue, @QueryParam("disposition") String disposition, @QueryParam("priority") Integer priority,
            @QueryParam("numberOfJobs") Integer numberOfJobs, @QueryParam("nodeID") String nodeID, @QueryParam("start") Integer start,
            @QueryParam("size") Integer size, @QueryParam("sortBy") String sortBy, @QueryParam("sortDirection") String sortDirection) {
        try {
            final JobListFilter filter = new JobListFilter(id, name, propertyClass, initiator, status, statuscode, statusmessage, user, added, started,
                    finished, duration, queue, disposition, priority, numberOfJobs, nodeID, start, size, sortBy, sortDirection);
            final List<JobInList> jobs = jobService.getJobs(filter);
            // The anonymous GenericEntity subclass keeps the List<JobInList> element type past
            // erasure, so the JSON writer can pick the right serializer.
            final GenericEntity<List<JobInList>> entity = new GenericEntity<List<JobInList>>(jobs) {
            };
            return Response.ok(entity).build();
        } catch (final Exception e) {
            // Any failure becomes a 500 whose body is just the exception message; a null message
            // yields a response with no body.
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    /**
     * Accepts the same filter parameters as getJobs so a client can pair a page of results with
     * its total. The constructor argument that getJobs fills from "start" is filled here from
     * "page".
     */
    @GET
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/numberOfRecords")
    public Response getNumberOfRecords(@QueryParam("id") Integer id, @QueryParam("name") String name, @QueryParam("propertyClass") String propertyClass,
            @QueryParam("initiator") String initiator, @QueryParam("status") String status, @QueryParam("statuscode") String statuscode,
            @QueryParam("statusmessage") String statusmessage, @QueryParam("user") String user, @QueryParam("added") String added,
            @QueryParam("started") String started, @QueryParam("finished") String finished, @QueryParam("duration") String duration,
            @QueryParam("queue") String queue, @QueryParam("disposition") String disposition, @QueryParam("priority") Integer priority,
            @QueryParam("numberOfJobs") Integer numberOfJobs, @QueryParam("nodeID") String nodeID, @QueryParam("page") Integer page,
            @QueryParam("size") Integer size, @QueryParam("sortBy") String sortBy, @QueryParam("sortDirection") String sortDirection) {
        try {
            final JobListFilter filter = new JobListFilter(id, name, propertyClass, initiator, status, statuscode, statusmessage, user, added, started,
                    finished, duration, queue, disposition, priority, numberOfJobs, nodeID, page, size, sortBy, sortDirection);
            // The count is wrapped in a DTO so the JSON body is an object holding the number
            // rather than a bare value.
            final NumberOfRecordsDTO numberOfRecords = new NumberOfRecordsDTO();
            final Long rowCount = jobService.countJobs(filter);
            numberOfRecords.setNumberOfRecords(rowCount);
            final GenericEntity<NumberOfRecordsDTO> entity = new GenericEntity<NumberOfRecordsDTO>(numberOfRecords) {
            };
            return Response.ok(entity).build();
        } catch (final Exception e) {
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    @GET
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{jobId}/details")
    public Response getJobDetail(@PathParam("jobId") Integer jobId) {
        // There is no try/catch here, so an exception from getJobByIdSafely propagates to the
        // JAX-RS runtime instead of becoming a 500 with the message.
        JobDetails jobDetails = jobService.getJobByIdSafely(jobId);
        final GenericEntity<JobDetails> entity = new GenericEntity<JobDetails>(jobDetails) {
        };
        return Response.ok(entity).build();
    }

    @GET
    @Produces(MediaType.TEXT_PLAIN)
    @Path("/{jobId}/preview")
    public Response getFilePreview(@PathParam("jobId") Integer jobId, @QueryParam("step") String step, @QueryParam("file") String fileName) {
        try {
            // step and fileName are passed as received, nulls included; the service alone decides
            // what the preview text contains.
            final String response = jobService.getFilePreview(jobId, step, fileName);
            final GenericEntity<String> entity = new GenericEntity<String>(response) {
            };
            return Response.ok(entity).build();
        } catch (final Exception e) {
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    @GET
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    @Path("/{jobId}/downloadfile/")
    public Response downloadFile(@PathParam("jobId") Integer jobId, @QueryParam("step") String step, @QueryParam("file") String file) {
        try {
            // A missing jobId, step or file gives the same bare 404 as a file the service cannot
            // find, so callers cannot tell the two apart.
            if (jobId == null || step == null || file == null) {
                return Response.status(404).build();
            }
            final File stepFile = jobService.getFile(jobId, step, file);
            if (stepFile == null) {
                return Response.status(404).build();
            }
            // The runtime streams the File entity. The attachment name comes from the resolved
            // file, not from the requested "file" parameter.
            return Response.ok(stepFile, MediaType.APPLICATION_OCTET_STREAM).header("Content-Disposition", "attachment; filename=\"" + stepFile.getName() + "\"")
                    .build();
        } catch (final Exception e) {
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    @GET
    @Path("/{jobId}/jcl")
    public Response getJobJCL(@PathParam("jobId") Integer jobId) {
        try {
            if (jobId == null) {
                return Response.status(400).entity("Job id value must be sent, can not be empty!").build();
            }
            // The lookup uses fixed step and file-name arguments instead of request values;
            // getFile decides which file they select.
            final File file = jobService.getFile(jobId, "dummy", "JOB INPUT");
            if (file == null) {
                return Response.status(400).entity("No files found!").build();
            } else {
                // The whole file is read into memory and decoded with the configured default job
                // charset before being returned as the body.
                final String content = new String(Files.readAllBytes(file.toPath()), EBPConfig.getDefaultJobCharset());
                return Response.ok().entity(content).build();

            }
        } catch (final Exception e) {
            // Every failure here, including read errors, is reported as 400 with the message
            // appended.
            return Response.status(400).entity("Issue with the download file " + e.getMessage()).build();

        }
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/searchFiles")
    public Response searchFiles(@QueryParam("search") String search) {
        try {
            // Only null and the exact empty string are rejected; a search of spaces is passed on
            // to the library search.
            if (search == null || "".equals(search)) {
                return Response.status(400).entity("search value must be sent, can not be empty!").build();
            }
            List<JobFile> jobFiles = APIUtils.searchJCLLibsByKeyword(search);
            // Each match is reduced to its base name without directory or extension, e.g.
            // "/jcl/lib1/PAYROLL.jcl" becomes "PAYROLL".
            List<String> fileNames = jobFiles.stream().map(jobFile -> FilenameUtils.getBaseName(jobFile.getAbsolutePath())).collect(Collectors.toList());
            if (fileNames.isEmpty()) {
                return Response.status(400).entity("No files found!").build();
            } else {
                // Names are joined with commas and duplicates are kept, so PAYROLL found in two
                // libraries gives "PAYROLL,PAYROLL".
                final String response = String.join(",", fileNames);
                return Response.ok().entity(response).build();
            }
        } catch (final Exception e) {
            return Response.status(400).entity("Issue with the search files " + e.getMessage()).build();

        }
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/searchFilesWithJCLLib")
    public Response searchFilesWithJCLLib(@QueryParam("search") String search) {
        try {
            if (search == null || "".equals(search)) {
                return Response.status(400).entity("search value must be sent, can not be empty!").build();
            }
            // Same search as searchFiles, but the full JobFile objects are returned as JSON
            // instead of comma-joined base names.
            List<JobFile> jobFiles = APIUtils.searchJCLLibsByKeyword(search);
            if (jobFiles.isEmpty()) {
                return Response.status(400).entity("No files found!").build();
            } else {
                final GenericEntity<List<JobFile>> entity = new GenericEntity<List<JobFile>>(jobFiles) {};
                return Response.ok(entity).build();
            }
        } catch (final Exception e) {
            return Response.status(400).entity("Issue with the search files " + e.getMessage()).build();

        }
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/downloadFile")
    public Response downloadFile(@QueryParam("fileName") String fileName) {
        try {
            if (fileName == null || "".equals(fileName)) {
                return Response.status(400).entity("file name value must be sent, can not be empty!").build();
            }
            // The client sends the name without extension; ".jcl" is appended before the lookup,
            // so "PAYROLL" is looked up as "PAYROLL.jcl".
            File file = APIUtils.getJCLByName(fileName.concat(".jcl"));
            if (file == null) {
                return Response.status(400).entity("No files found!").build();
            } else {
                final String content = new String(Files.readAllBytes(file.toPath()), EBPConfig.getDefaultJobCharset());
                return Response.ok().entity(content).build();
            }
        } catch (final Exception e) {
            return Response.status(400).entity("Issue with the download file " + e.getMessage()).build();

        }
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/downloadFile")
    public Response downloadFile(DownloadFileRequestDTO downloadFile) {
        try {
            String filePath = downloadFile.getFilePath();
            // A null DTO throws here, and the catch below turns that into a 400.
            if (filePath == null || "".equals(filePath.trim())) {
                return Response.status(400).entity("file path value must be sent, can not be empty!").build();
            }
            // normalize() collapses "." and ".." segments before the prefix test, e.g.
            // "/jcl/lib/../other/x.jcl" becomes "/other/x.jcl". Path.startsWith compares whole
            // name elements, so "/jcl/lib2/x" is not under "/jcl/lib".
            java.nio.file.Path path = Paths.get(filePath).toAbsolutePath().normalize();
            File file = path.toFile();
            // only the files of the JCL libraries are read
            if (file.exists() && Arrays.stream(com.welbenex.pgm.Utils.JCLLib(true)).anyMatch(jclLib -> path.startsWith(Paths.get(jclLib).toAbsolutePath().normalize()))) {
                final String content = new String(Files.readAllBytes(file.toPath()), EBPConfig.getDefaultJobCharset());
                return Response.ok().entity(content).build();

            }
            // A missing file and a path outside every JCL library both end here with the same 404,
            // which echoes the path as sent.
            return Response.status(404).entity("File not found for given path " + filePath).build();

        } catch (final Exception e) {
            return Response.status(400).entity("Issue with the download file " + e.getMessage()).build();

        }
    }

    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{jobId}/{class}/{disposition}/{priority}")
    public Response updateJob(@PathParam("jobId") Integer jobId, @PathParam("class") String jobClass, @PathParam("disposition") String disposition,
            @PathParam("priority") Integer priority) {
        // No try/catch: an exception from updateJob reaches the runtime, and only the boolean
        // result is mapped to 201 or 400.
        final boolean result = jobService.updateJob(jobId, jobClass, disposition, priority);
        if (result) {
            return Response.status(201).build();
        } else {
            return Response.status(400).build();
        }
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{jobId}/{jobaction}")
    public Response applyAction(@Context HttpHeaders httpheaders, @PathParam("jobId") Integer jobId, @PathParam("jobaction") String jobAction) {
        try {

            // The user taken from the request headers is handed to the service with the action
            // name; any exception is reported as 404 with that action name in the text.
            String userName = APIUtils.getAuthorizedUser(httpheaders);
            String result = jobService.applyAction(jobId, jobAction, userName);
            return Response.ok().entity(result).build();
        } catch (Exception e) {
            return Response.status(404).entity("Issue with the " + jobAction + " job " + e.getMessage()).build();

        }
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/restart")
    public Response restart(@Context HttpHeaders httpheaders, @Context UriInfo uriInfo, RestartJobDTO restartJobDTO) {
        try {
            // The jobId check comes before resolving the user, so an incomplete body is rejected
            // and logged without touching the headers. A null body throws, and the catch below
            // handles it.
            if (restartJobDTO.getJobId() == null) {
                EBP.log(true, "HCI923E", new Object[]{"JobId must be sent, cannot be empty!"});
                return Response.status(400).entity("JobId must be sent, cannot be empty!").build();
            }
            String userName = APIUtils.getAuthorizedUser(httpheaders);
            // Only the first value of each query parameter is kept, e.g.
            // "?jobcontrol=true&jobcontrol=false" yields "true".
            Map<String, String> paramsMap = uriInfo.getQueryParameters().entrySet().stream()
                    .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().get(0)));
            // This only ever sets jobcontrol to true. Without the parameter, or with any other
            // value, the DTO keeps whatever the JSON body supplied.
            if(paramsMap.containsKey("jobcontrol") && paramsMap.get("jobcontrol").equalsIgnoreCase("true")) {
            	restartJobDTO.setJobcontrol(true);
            }
            String result = jobService.restartJob(restartJobDTO, userName);
            return Response.ok().entity(result).build();
        } catch (Exception e) {
        	// Failures are both logged and returned as 400 with the same text.
        	EBP.log(true, "HCI923E", new Object[]{"Issue with restarting job " + e.getMessage()});
            return Response.status(400).entity("Issue with restarting job " + e.getMessage()).build();
        }
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Path("/submit")
    public Response submitJob(@Context HttpHeaders httpheaders, String rs) {
        try {
            final String user = APIUtils.getAuthorizedUser(httpheaders);
            // The raw body goes to the two-argument overload with no parameter map, unlike the
            // file-based submit.
            String[] jobLines = APIUtils.prepareJobLines(rs, null);
            String result = jobService.submitJob(Arrays.asList(jobLines), user);
            return Response.ok().entity(result).build();

        } catch (final Exception e) {
            // Every failure of this plain submit is reported as 404, not 400.
            return Response.status(404).entity("Issue with the send job " + e.getMessage()).build();

        }
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Path("/submit/{fileName}")
    public Response submitJob(@Context HttpServletRequest request, @Context HttpHeaders httpheaders, @Context UriInfo uriInfo,
            @PathParam("fileName") String fileName, String rs) {
        try {
            if (fileName == null || "".equals(fileName)) {
                EBP.log(true, "HCI922E", new Object[]{"fileName value must be sent, it can not be empty!"});
                return Response.status(400).entity("Failure: fileName value must be sent, it can not be empty!").build();
            }
            final String user = APIUtils.getAuthorizedUser(httpheaders);
            // The JCL file is resolved from the path segment by APIUtils; a null result is
            // reported as a 400 naming the file.
            File jclFile = APIUtils.searchFileWithExtensions(fileName);
            if (jclFile == null) {
            	EBP.log(true, "HCI922E", new Object[]{"Filename " + fileName + " not found in JCL library"});
                return Response.status(400).entity("Failure: Filename " + fileName + " not found in JCL library").build();
            }
            String jclFileContent = APIUtils.readFileContent(jclFile);

            // As in restart, only the first value of each query parameter is kept.
            Map<String, String> paramsMap = uriInfo.getQueryParameters().entrySet().stream()
                    .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().get(0)));
            EBP.ParmsDict values = new EBP.ParmsDict();
            for (Map.Entry<String, String> entry : paramsMap.entrySet()) {
                values.put(entry.getKey(), entry.getValue());
            }

            // These three entries are written after the query parameters, so a client-sent
            // jclName, jclPath or use_jcllib is overwritten, e.g. "?jclName=X" ends up holding the
            // real file name.
            values.put("jclName", jclFile.getName());
            values.put("jclPath", jclFile.getAbsolutePath());
            values.put("use_jcllib", "true");
            // Line preparation gets paramsMap, not values, so it sees the query parameters as sent
            // but not the three keys added above.
            String[] jobLines = APIUtils.prepareJobLines(rs, paramsMap, jclFileContent);

            // Rejects a null result, an empty array, or lines that are all blank, e.g. {"", "
            // "}, before anything is submitted.
            if (jobLines == null || jobLines.length == 0 || Arrays.stream(jobLines).allMatch(String::isBlank)) {
            	EBP.log(true, "HCI922E", new Object[]{"job lines of file " + jclFile.getAbsolutePath() + " are not present or empty"});
            	return Response.status(400).entity("Failure: job lines of file " + jclFile.getAbsolutePath() + " are not present or empty").build();
            }

            String result = jobService.submitJob(Arrays.asList(jobLines), user, values);
            // An empty service result is replaced by a failure message and logged, yet still
            // returned with status 200.
            if (result == null || result.trim().isEmpty()) {
                result = "Failure: Job submission returned no result";
                EBP.log(true, "HCI922E", new Object[]{result});
            }
            return Response.ok().entity(result).build();

        } catch (final Exception e) {
        	EBP.log(true, "HCI922E", new Object[]{"Issue with the submit job " + e.getMessage()});
            return Response.status(400).entity("Issue with the submit job " + e.getMessage()).build();
        }
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Path("/submitFileContent")
    public Response submitFileContent(@Context HttpHeaders httpheaders, SubmitJobFileDTO submitFile) {
        try {
            final String user = APIUtils.getAuthorizedUser(httpheaders);
            // The whole DTO is passed to the DTO overload of prepareJobLines, which builds the
            // lines from it.
            String[] jobLines = APIUtils.prepareJobLines(submitFile);
            String result = jobService.submitJob(Arrays.asList(jobLines), user);
            return Response.ok().entity(result).build();

        } catch (final Exception e) {
            return Response.status(400).entity("Issue with the submit job " + e.getMessage()).build();

        }
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON + ";charset=utf-8")
    @Produces(MediaType.APPLICATION_JSON + ";charset=utf-8")
    @Path("/submitFileContent/UTF-8")
    public Response submitFileContentUTF8(@Context HttpServletRequest request, @Context HttpHeaders httpheaders, SubmitJobFileDTO submitFile) {
        try {
            final String user = APIUtils.getAuthorizedUser(httpheaders);
            // Runs of newline, carriage-return and tab characters are removed from the deck, e.g.
            // "A\r\nB\tC" becomes "ABC". A null deck throws and becomes a 400.
            submitFile.setDeck(submitFile.getDeck().replaceAll("[\\n\\r\\t]+", ""));
            String[] jobLines = APIUtils.prepareJobLines(submitFile);
            String result = jobService.submitJob(Arrays.asList(jobLines), user);
            return Response.ok().entity(result).build();

        } catch (final Exception e) {
            return Response.status(400).entity("Issue with the submit job " + e.getMessage()).build();

        }
    }

    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.TEXT_PLAIN)
    @Path("/{jobId}/newdest")
    public Response updateDest(@PathParam("jobId") Integer jobId, @QueryParam("stepname") String stepName, @QueryParam("newdestination") String newDestination,
            @QueryParam("queuename") String queueName, @QueryParam("lst") String lst) {
        try {
            // The service takes queueName before newDestination, the reverse of this method's
            // parameter order, so keep the positions as written.
            final String result = jobService.updateDestination(jobId, stepName, queueName, newDestination, lst);
            if (result != null) {
                return Response.status(201).entity(result).type(MediaType.TEXT_PLAIN).build();
            } else {
                return Response.status(400).build();
            }
        } catch (final IllegalArgumentException e) {
            return Response.status(404).entity(e.getMessage()).build();
        }

    }

    @DELETE
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{jobName}/purgeall")
    public Response purgeAllJobsForJobName(@PathParam("jobName") String jobName) {
        try {
            // JOBS_PURGED and NO_JOBS_FOUND both give 201 with different text.
            PurgeJobEnum result = jobService.purgeAllAllJobsWithName(jobName);
            if (result == PurgeJobEnum.JOBS_PURGED) {
                return Response.status(201).entity("Jobs with name " + jobName + " have been purged").build();
            } else if (result == PurgeJobEnum.NO_JOBS_FOUND) {
                return Response.status(201).entity("No jobs found with this name").build();
            }

            // Any other outcome of the purge gives a bare 400.
            return Response.status(400).build();
        } catch (Exception e) {
            return Response.status(500).entity("An exception occurred :" + e.getLocalizedMessage()).build();
        }
    }
    
    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/purgeAllJobs")
    public Response purgeAllJobs() {
        // runAsync without an executor uses the common ForkJoinPool, so the purge runs after this
        // method has returned. A failure is only logged and never reaches the caller.
        CompletableFuture.runAsync(() -> {
            try {
                jobService.purgeAllJobs();
            } catch (Exception e) {
                EBP.log(true, "HCI001E", new Object[]{"Purge of all jobs failed with error " + e.getMessage()});
            }
        });
		// The 202 means the task was handed off, not that any job was purged.
		return Response.accepted().entity("Purge all jobs task started successfully").build();
		    
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{jobid}/purge")
    public Response purgeSpecificJob(@PathParam("jobid") Integer jobId) {
        try {
            // Same outcome mapping as the purge by name, applied to a single job id.
            PurgeJobEnum result = jobService.purgeJob(jobId);
            if (result == PurgeJobEnum.JOBS_PURGED) {
                return Response.status(201).entity("Jobs purged").build();
            } else if (result == PurgeJobEnum.NO_JOBS_FOUND) {
                // The text mentions a name although this purge is by id; clients matching on it
                // get the same string for both purges.
                return Response.status(201).entity("No jobs found with this name").build();
            }

            return Response.status(400).build();
        } catch (Exception e) {
            return Response.status(500).entity("An exception occurred :" + e.getLocalizedMessage()).build();
        }
    }

    @GET
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/migrateobjstore")
    public Response migrateMemoryToDBObjectStore(@Context HttpHeaders httpheaders) {
        try {
            // Although exposed as GET, this call triggers the migration; the user from the headers
            // is passed to the service and a normal return gives 201.
            final String userName = APIUtils.getAuthorizedUser(httpheaders);
            jobService.migrateMemoryToDBObjectStore(userName);
            return Response.status(201).entity("Object store successfully migrated").build();
        } catch (Exception e) {
            return Response.status(500).entity("An exception occurred :" + e.getLocalizedMessage()).build();
        }
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/cleanstepassign")
    public Response cleanStepAssign() {
        try {
            // Any exception from the cleanup is reported as 500 with its localized message; a
            // normal return gives 201.
            jobService.cleanStepAssign();
            return Response.status(201).entity("Step assigns cleaned successfully").build();
        } catch (Exception e) {
            return Response.status(500).entity("An exception occurred :" + e.getLocalizedMessage()).build();
        }
    }

    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{jobName}/releaseall")
    public Response realeaseAllJobs(@PathParam("jobName") String jobName) {
        // No try/catch: only the boolean is mapped, to 201 or 400.
        final boolean result = jobService.releaseAllJobsWithName(jobName);
        if (result) {
            return Response.status(201).build();
        } else {
            return Response.status(400).build();
        }
    }

    @GET
    @Produces(MediaType.TEXT_PLAIN)
    @Path("/{jobId}/process")
    public Response getJobProcess(@PathParam("jobId") Integer jobId) {
        try {
            // The primitive long is boxed into a GenericEntity<Long> and sent as plain text; any
            // failure becomes a 500 with the message.
            final long response = jobService.getJobProcessID(jobId);
            final GenericEntity<Long> entity = new GenericEntity<Long>(response) {
            };
            return Response.ok(entity).build();
        } catch (final Exception e) {
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

}
