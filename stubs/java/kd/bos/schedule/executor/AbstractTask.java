// Stand-in for the host scheduler's task base class: progress and custom data are printed by the launcher.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.schedule.api.MessageHandler;

public abstract class AbstractTask {
    public abstract void execute(RequestContext requestContext, Map<String, Object> map) throws KDException;

    public MessageHandler getMessageHandle() {
        return null;
    }

    public boolean isSupportReSchedule() {
        return false;
    }

    public void feedbackProgress(int percent, String desc, Map<String, Object> data) {
        System.out.println("[task] progress " + percent + "% " + desc);
    }

    public void feedbackCustomdata(Map<String, Object> data) {
        System.out.println("[task] customdata " + SerializationUtils.toJsonString(data));
    }
}
