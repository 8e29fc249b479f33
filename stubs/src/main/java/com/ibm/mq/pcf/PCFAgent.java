// Stand-in for the maker's messaging administration API (com.ibm.mq.pcf.PCFAgent). The queue manager is the
// ActiveMQ broker running in this JVM whose broker name is the queue manager name given to connect (TomEE's
// embedded broker is called "localhost"); host, port and channel are not used. The one command answered is
// "inquire queue names" (18) with a queue name (2016, a trailing * matches any ending) and a queue type (20:
// 1001 all or 1 local; the broker's queues are all local): the reply holds the header and the list of the
// broker's queue names (3011), sorted. Any other command is answered with reason 3008 (command failed).
package com.ibm.mq.pcf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.activemq.broker.BrokerRegistry;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.command.ActiveMQDestination;

import com.ibm.mq.MQException;
import com.ibm.mq.MQMessage;

public class PCFAgent {

    private static final int MQCMD_INQUIRE_Q_NAMES = 18;
    private static final int MQCA_Q_NAME = 2016;
    private static final int MQIA_Q_TYPE = 20;
    private static final int MQQT_LOCAL = 1;
    private static final int MQQT_ALL = 1001;
    private static final int MQCACF_Q_NAMES = 3011;
    private static final int MQRCCF_COMMAND_FAILED = 3008;
    private static final int MQRC_Q_MGR_NAME_ERROR = 2058;
    private static final int MQRC_CONNECTION_BROKEN = 2009;

    private BrokerService broker;

    public PCFAgent(String host, int port, String channel) {
    }

    public void connect(String queueManagerName) throws MQException {
        broker = BrokerRegistry.getInstance().lookup(queueManagerName);
        if (broker == null) {
            throw new MQException(MQException.MQCC_FAILED, MQRC_Q_MGR_NAME_ERROR,
                    "No message broker named " + queueManagerName + " runs in this JVM");
        }
    }

    public void disconnect() throws MQException {
        broker = null;
    }

    public MQMessage[] send(int command, PCFParameter[] parameters) throws MQException {
        if (broker == null) {
            throw new MQException(MQException.MQCC_FAILED, MQRC_CONNECTION_BROKEN, "Not connected to a queue manager");
        }
        String namePattern = "*";
        int queueType = MQQT_ALL;
        for (PCFParameter parameter : parameters) {
            if (parameter.getParameter() == MQCA_Q_NAME) {
                namePattern = (String) parameter.getValue();
            } else if (parameter.getParameter() == MQIA_Q_TYPE) {
                queueType = ((Integer) parameter.getValue()).intValue();
            }
        }
        MQMessage reply = new MQMessage();
        reply.writeObject(Integer.valueOf(command));
        if (command != MQCMD_INQUIRE_Q_NAMES) {
            reply.writeObject(Integer.valueOf(MQRCCF_COMMAND_FAILED));
            return new MQMessage[] { reply };
        }
        List<String> names = new ArrayList<String>();
        if (queueType == MQQT_ALL || queueType == MQQT_LOCAL) {
            ActiveMQDestination[] destinations;
            try {
                destinations = broker.getRegionBroker().getDestinations();
            } catch (Exception e) {
                throw new MQException(MQException.MQCC_FAILED, MQRC_CONNECTION_BROKEN, "The message broker cannot list its queues: " + e);
            }
            for (ActiveMQDestination destination : destinations) {
                if (destination.isQueue() && !destination.isTemporary() && matches(namePattern, destination.getPhysicalName())) {
                    names.add(destination.getPhysicalName());
                }
            }
        }
        Collections.sort(names);
        reply.writeObject(Integer.valueOf(0));
        reply.writeObject(Integer.valueOf(MQCACF_Q_NAMES));
        reply.writeObject(names.toArray(new String[names.size()]));
        return new MQMessage[] { reply };
    }

    private static boolean matches(String pattern, String name) {
        pattern = pattern.trim();
        if (pattern.endsWith("*")) {
            return name.startsWith(pattern.substring(0, pattern.length() - 1));
        }
        return name.equals(pattern);
    }
}
