/*
 * Purges one batch job, named in the request either by a numeric job id or by a job name that must
 * match exactly one entry in the output queue. Parameters are validated first. A numeric id whose
 * input is not cached on this node is permission-checked and passed to handleDifferentNodePurge,
 * which either queues a PURGE action for the owning node or purges here. Otherwise the job is
 * found in the shared input and output queues, refused if it is running, checked by
 * isPurgePermitted, and then purged. Each failure records its message in values and answers
 * through genError, while success answers with a "purge" XML document.
 */
package com.welbenex.ebp;

import com.welbenex.api.dto.EBPPlexActionDTO;
import com.welbenex.persistence.JobPersistenceDB;
import com.welbenex.persistence.dto.EBPNodeDTO;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Objects;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PURGE extends HttpServlet
{
  Logger log = LoggerFactory.getLogger(PURGE.class);
  private static final long serialVersionUID = 1008L;

  static private final String[]  REQPARMS = {"job"};
  /**
   * The job value is either 1 to 9 digits, so it always fits the int parse below, or a letter
   * followed by up to seven letters or digits. Its first character alone decides which branch the
   * service takes.
   */
  static private final Pattern[] REQDATATYPES = {Pattern.compile("([0-9]{1,9}|[A-Za-z][A-Za-z0-9]{0,7})")};
  static private final String[]  OPTPARMS = {};
  static private final Pattern[] OPTDATATYPES = {};
  static private final String[]  OPTDEFAULTS = {};


  /**
   * Purge a batch job.
   */
  @Override
  public void service(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
  {
    EBP.ParmsDict  values  = new EBP.ParmsDict();

    // declare outside the if() statement so we can see the values later
    JobOutput theJobOutput = null;
    JobInput  theJobInput = null;
    Integer   jobId = null;

    // A true result from checkAll means validation failed, and values already holds the error that
    // genError reports.
    if (EBPJavax.checkAll(request, EBP.Services.PURGE, REQPARMS, REQDATATYPES, OPTPARMS, OPTDATATYPES, OPTDEFAULTS, values))
    {
      EBPJavax.genError(response, request.getRequestURI(), values);
      return;
    }

    String jobNameOrId = values.get("job");

    // if we are a job number, purge job if we are on same node
    // otherwise create an action dto to process on right node
    if ((jobNameOrId.charAt(0) >= '0') && (jobNameOrId.charAt(0) <= '9'))
    {
      jobId = Integer.parseInt(jobNameOrId);
      boolean isJobInThisNode = EBP.isJobInputInEBPCache(jobId);
      if (!isJobInThisNode)
      {
        // Permission is checked before anything is queued, so a refused caller never causes an
        // action on another node.
        if (!isPurgePermitted(values, EBP.getJobInputByJobId(jobId)))
        {
          EBPJavax.genError(response, request.getRequestURI(), values);
          return;
        }
        if (!handleDifferentNodePurge(values, jobId))
        {
          EBPJavax.genError(response, request.getRequestURI(), values);
          return;
        }
        EBPJavax.genXMLDocument("purge", response, values, true);
        return;
      }

      theJobOutput = EBP.outputQueue.get(jobId);
      theJobInput = EBP.inputQueue.get(jobId);
      // Either queue may hold the job alone, so the id counts as unknown only when both lookups
      // miss.
      if ((theJobOutput == null) && (theJobInput == null))
      {
        EBP.log(values, "HCI713E", new Object []{jobId});
        EBPJavax.genError(response, request.getRequestURI(), values);
        return;
      }
    }
    else
    {
      // look up the job name.  It must match exactly one job.
      int      count = 0;
      // Names are matched without regard to case, and only against the output queue, so a job with
      // only an input entry cannot be found by name. For example, two output entries named
      // "payroll" and "PAYROLL" give a count of 2 and are rejected with HCI715E.
      for (JobOutput  aJobOutput : EBP.outputQueue.values())
      {
        if (jobNameOrId.equalsIgnoreCase(aJobOutput.getJobName()))
        {
          theJobOutput = aJobOutput;
          jobId = aJobOutput.getJobId();
          count++;
        }
      }
      if (count == 0)
      {
        EBP.log(values, "HCI714E", new Object []{jobNameOrId});
        EBPJavax.genError(response, request.getRequestURI(), values);
        return;
      }
      if (count > 1)
      {
        EBP.log(values, "HCI715E", new Object []{jobNameOrId});
        EBPJavax.genError(response, request.getRequestURI(), values);
        return;
      }

      // This lookup may return null. In that case the running check passes and isPurgePermitted
      // skips both of its tests.
      theJobInput = EBP.inputQueue.get(theJobOutput.getJobId());
    }

    // check to see if the job is running
    if ((theJobInput != null) && theJobInput.isRunning())
    {
      EBP.log(values, "HCI733E", new Object[]{jobNameOrId});
      EBPJavax.genError(response, request.getRequestURI(), values);
      return;
    }

    // check permission
    //
    //    It is possible that a JobInput wouldn't have an owner if the JCL was supplied with --exec and -stdin. 
    //    So we want to allow somebody to be able to purge out other people's unknown-owner jobs.
    if (!isPurgePermitted(values, theJobInput))
    {
      EBPJavax.genError(response, request.getRequestURI(), values);
      return;
    }

    try
    {
      EBP.purgeJob(theJobInput, theJobOutput);
    }
    catch (Exception e)
    {
      String  msg = e.getLocalizedMessage();
      values.put("message", msg);
      values.put("code", "PURGE");
      log.error(msg, e);
      EBPJavax.genError(response, request.getRequestURI(), values);
      return;
    }
    EBP.log(true, "HCI001D", new Object[]{"Purge job '" + jobId + "'"});
    EBPJavax.genXMLDocument("purge", response, values, true);
  }

  private boolean isPurgePermitted(EBP.ParmsDict values, JobInput jobInput)
  {
    // Only a caller whose SYSGID is present and lacks the admin role is tested against the job
    // owner. A request without SYSGID skips this test.
    if ((values.get("SYSGID") != null)
     && !values.get("SYSGID").contains(EBP.ADMINROLE)
     &&  (jobInput != null)
     &&  (jobInput.getOwnerUser() != null)
     && !jobInput.getOwnerUser().equals(values.get("SYSUID")))
    {
      EBP.log(values, "HCI831E", new Object []{values.get("SYSUID"), "purge", jobInput.getOwnerUser()});
      return false;
    }

    if (jobInput != null)
      if (EBP.OurRAC != null)
      {
        // The class authorization is made with the job owner's user and groups, not the caller's,
        // and it runs only when OurRAC is set.
        if (!EBP.OurRAC.Authorize(jobInput.getOwnerUser(), jobInput.getOwnerGroups(), 1, jobInput.getClassName(),"purge"))
        {
          EBP.log(values, "HCI175E", new Object []{jobInput.getOwnerUser(),"purge", "JOB CLASS", jobInput.getClassName()});
          return false;
        }
      }
    return true;
  }

  private boolean handleDifferentNodePurge(EBP.ParmsDict values, Integer jobId)
  {
    try
    {
      JobPersistenceDB instance = JobPersistenceDB.getInstance();
      if (instance != null)
      {
        JobInput              jobInput = EBP.getJobInputByJobId(jobId);
        EBPNodeDTO            node = instance.getNodeByNodeId(jobInput.getNodeID());
        // Only a node record with status ACTIVE receives the queued action. A missing record or
        // any other status makes the purge run on this node instead.
        if ((node != null) && Objects.equals(node.status, "ACTIVE"))
        {
          // The action carries the job id widened to Long, together with this node's id.
          EBPPlexActionDTO      actionDTO = new EBPPlexActionDTO(Long.valueOf(jobId),
                                              EBPPlexActionDTO.Action.PURGE, EBPConfig.getNodeID());
          instance.insertEbpPlexAction(actionDTO);
        }
        else
        {
          // other node not alive.  do the delete here....
          JobOutput jobOutput = EBP.getJobOutputByJobId(jobId);
          EBP.purgeJob(jobInput, jobOutput);
        }
      }
      return true;
    }
    catch (Exception e)
    {
      // Any exception is logged as HCI001E, including one raised by a local purge, and it returns
      // false so that service answers with genError.
      EBP.log(values, "HCI001E", new Object[]{"Purge job '" + jobId + "' failed with error " + e.getMessage()});
      return false;
    }
  }

} // end of class PURGE
