/*
 * Serves a scheduler information request. It reads command tags from the request body and writes
 * all answers into one tagged response buffer. A command can ask for job state, ask for the run
 * plan, or trigger an explicit run or stop for the request's node. For job state, a node id of 0
 * means every job, while run and stop ignore id 0. Each job's data is written as a
 * TAG_SCHED_INFO_JOB id followed by a raw 202 block built in its own scratch buffer.
 */
package inform.agent.sched;

import inform.adt.collections.Cursor;
import inform.adt.collections.DoubleList;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class GetSchedInfoRequest extends Request
{
    /**
     * Command tags read from the request; tag values with no case in execute are skipped.
     */
    private static final int TAG_SCHED_INFO_GET_JOB_STATE = 1;
    private static final int TAG_SCHED_INFO_GET_JOB_PLAN_FOR_COUNT = 4;
    private static final int TAG_SCHED_INFO_GET_JOB_RUN = 5;
    private static final int TAG_SCHED_INFO_GET_JOB_STOP = 6;

    /**
     * Response tags; only TAG_SCHED_INFO_JOB and TAG_SCHED_INFO_JOB_RUN_TIME are written by this
     * class.
     */
    static final int TAG_SCHED_INFO_JOB = 1;
    static final int TAG_SCHED_INFO_JOB_DISABLED = 1;
    static final int JOB_DISABLED_BLOCKED = 1;  // .enabledBits
    static final int JOB_DISABLED_SETUP = 2;    // .enabledBits
    static final int JOB_DISABLED_DENIED = 3;   // bool
    static final int TAG_SCHED_INFO_RUN_STATE = 2;
    static final int TAG_SCHED_INFO_JOB_RUN_TIME = 3;                // long
    static final int TAG_SCHED_INFO_JOB_RUN_DURATION = 4;            // int, in ms

    static final int TAG_SCHED_INFO_LAST_RUN_STATE = 5;
    static final int TAG_SCHED_INFO_JOB_PLAN_RUN_TIME = 6;            // double
    static final int TAG_SCHED_INFO_JOB_WILLNOT_RUN = 7;            // bool
    static final int TAG_SCHED_INFO_JOB_RUN_NODE_ID = 8;            // double

    /**
     * Created at the start of execute; both helper methods write into it, so they work only during
     * execute.
     */
    private TaggedWriter out;

    public GetSchedInfoRequest(final RequestHeader rq)
    {
        super(rq, RequestDuration.NORMAL);
    }

    private void sendJobState(double nodeId, boolean force) throws IOException
    {
        // For id 0, every job is enumerated and each is sent with force turned off, whatever force
        // the caller passed.
        if (nodeId == 0)
        {
            DoubleList jobs = new DoubleList(1);
            Sched.enumJobs(jobs);
            for (Cursor.Double cc : jobs)
                sendJobState(cc.value, false);
            return;
        }

        ByteArrayOutputStream cout = new ByteArrayOutputStream();
        TaggedWriter ctw = new TaggedWriter(cout);
        Sched.getInfo(ssContext, nodeId, ctw, force);

        ctw.flush();
        out.putDouble(TAG_SCHED_INFO_JOB, nodeId);
        // An empty 202 entry is still written, so the client receives the job id even when there
        // is no info.
        if (cout.size() == 0)
            out.putEmpty(202);
        else
            out.putRaw(202, cout);
    }

    /**
     * Сбрасывает в out информацию о плане запусков задачи nodeId
     *
     * @param count - количество записей
     */
    private void sendSchedPlan(final int count) throws IOException
    {
        // The plan always refers to the request's node, and each planned run is tagged with
        // TAG_SCHED_INFO_JOB_RUN_TIME.
        final double nodeId = this.getNodeID();

        final ByteArrayOutputStream cout = new ByteArrayOutputStream();
        final TaggedWriter ctw = new TaggedWriter(cout);
        Sched.getPlan(nodeId, count, TAG_SCHED_INFO_JOB_RUN_TIME, ctw);

        ctw.flush();
        // Unlike sendJobState, an empty plan writes nothing, not even the job id.
        if (cout.size() == 0)
            return;

        out.putDouble(TAG_SCHED_INFO_JOB, nodeId);
        out.putRaw(202, cout);
    }

    @Override
    public void execute() throws Throwable
    {
        final double nodeId = this.getNodeID();
        final ByteArrayOutputStream boutw = new ByteArrayOutputStream();
        this.out = new TaggedWriter(boutw);

        final TaggedReader in = new TaggedReader(new ByteArrayInputStream(getRequestContent()));

        // Reads tags until tag 0, so one request can combine several commands, and they are
        // answered in order.
        while (in.getNextTag() != 0)
            switch (in.getCurrentTag())
            {
                case TAG_SCHED_INFO_GET_JOB_STATE:
                    sendJobState(nodeId, true);
                    break;
                case TAG_SCHED_INFO_GET_JOB_PLAN_FOR_COUNT:
                    sendSchedPlan(in.getInt());
                    break;
                case TAG_SCHED_INFO_GET_JOB_RUN:
                    if (nodeId != 0)
                        Sched.explicitRun(nodeId);
                    break;
                case TAG_SCHED_INFO_GET_JOB_STOP:
                    if (nodeId != 0)
                        Sched.explicitStop(nodeId);
                    break;
            }

        out.flush();
        // The internal buffer can be larger than the data, so the written size is passed along
        // with it.
        sendResult(boutw.internalBuffer(), boutw.size());
    }
}
