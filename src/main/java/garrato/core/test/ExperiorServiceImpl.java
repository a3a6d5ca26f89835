/*
 * Server-side implementation of the Experior service, started by main as one instance registered
 * through GarraToServiceGroup. Each request-response method answers through the supplied
 * TypedResponseHandler with fixed values or values derived from its input. Collection parameters
 * are logged, changed in place and sent back. getReturnVoid always reports an error, and the
 * one-way methods only print.
 */
package garrato.core.test;

import garrato.core.GarraToServiceBase;
import garrato.core.GarraToServiceGroup;
import garrato.core.TypedResponseHandler;
import garrato.core.VoidHolder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExperiorServiceImpl extends ExperiorService
{
    private static final Logger LOG = LoggerFactory.getLogger(ExperiorServiceImpl.class);

    public ExperiorServiceImpl()
    {
        // Registers under the service name "Experior".
        super("Experior");
    }

    public static void main(String[] argv) throws Exception
    {
        GarraToServiceGroup.initServices(new GarraToServiceBase[]
                {
                        new ExperiorServiceImpl()
                });
    }

    @Override
    public void getReturnList(String input, TypedResponseHandler<List> response)
    {
        LOG.debug("Input: " + input);
        List<String> l = new ArrayList<String>();
        l.add("First line");
        l.add("Second line");

        response.handleResponse(l);
    }

    @Override
    public void getReturnMap(String input, TypedResponseHandler<Map> response)
    {
        LOG.debug("Input: " + input);

        Map<String, String> m = new HashMap<String, String>();
        m.put("First", "ValueFirst");
        m.put("Second", "ValueSecond");

        response.handleResponse(m);
    }

    @Override
    public void getReturnSet(VoidHolder v, TypedResponseHandler<Set> response)
    {
        Set<String> s = new HashSet<String>();
        s.add("First");
        s.add("Second");
        response.handleResponse(s);
    }

    @Override
    public void getReturnInt(Integer in, TypedResponseHandler<Integer> response)
    {
        // Ignores the input and always answers 2.
        response.handleResponse(2);
    }

    @Override
    public void getReturnCustomObject(VoidHolder v, TypedResponseHandler<Experior.InnerClass> response)
    {
        response.handleResponse(new Experior.InnerClass());
    }

    @Override
    public void getReturnDouble(Double d, TypedResponseHandler<Double> response)
    {
        // Answers twice the input, so the 2.0 sent by the client's runDouble returns 4.0. A null d
        // fails when it is unboxed.
        response.handleResponse(d * 2);
    }

    @Override
    public void getReturnCharacter(Character c, TypedResponseHandler<Character> response)
    {
        // Unboxes and reboxes the same character; a null c throws NullPointerException.
        response.handleResponse(c.charValue());
    }

    @Override
    public void getParameterSet(Set s, TypedResponseHandler<Boolean> response)
    {
        String st;
        for (Object o : s)
        {
            // Each element is cast to String, so a non-String element throws ClassCastException
            // before any response is sent.
            st = (String) o;
            LOG.debug("St " + st);
        }

        // Answers true for a non-empty set and false for an empty one.
        if (s.size() > 0)
        {
            response.handleResponse(Boolean.TRUE);
        }
        else
        {
            response.handleResponse(Boolean.FALSE);
        }
    }

    @Override
    public void getParameterHashMap(Map m, TypedResponseHandler<Boolean> response)
    {
        // The raw keySet is viewed as Set<String>, so a non-String key fails with
        // ClassCastException inside the loop.
        Set<String> s = m.keySet();
        for (String st : s)
        {
            LOG.debug("St " + st);
        }
        if (m.size() > 0)
        {
            response.handleResponse(Boolean.TRUE);
        }
        else
        {
            response.handleResponse(Boolean.FALSE);
        }
    }

    @Override
    public void getParameterQueue(Queue q, TypedResponseHandler<Queue> response)
    {
        // size is evaluated before poll, so the logged size is the original one. poll removes the
        // head, so [a, b] comes back as [b, nextvalue].
        LOG.debug("Size " + q.size() + " QVal " + q.poll());

        q.add("nextvalue");
        response.handleResponse(q);
    }

    @Override
    public void getParameterCollection(Collection c, TypedResponseHandler<Collection> response)
    {
        LOG.debug("Size " + c.size());
        // Appends to the received collection and returns that same object.
        c.add("another");
        response.handleResponse(c);
    }

    @Override
    public void getParameterVector(Vector v, TypedResponseHandler<Vector> response)
    {
        for (Object o : v)
        {
            String s = (String) o;
            LOG.debug("St " + s);
        }
        // Appends to the received vector after the String-cast logging loop, then returns it.
        v.add("nextstring");
        response.handleResponse(v);
    }

    @Override
    public void getReturnVoid(Double d, TypedResponseHandler<Void> response)
    {
        LOG.debug("Double " + d);
        // A Void response cannot carry a value, so this method reports status 500;
        // getReturnVoidHolder is the success path that returns no value.
        response.handleError(500, "Cannot return void");
    }

    @Override
    public void getReturnVoidHolder(Double d, TypedResponseHandler<VoidHolder> response)
    {
        LOG.debug("Double " + d);
        // An empty holder stands for a successful reply that has no value.
        response.handleResponse(new VoidHolder());
    }

    @Override
    public void oneWayConnect(String str)
    {
        // One-way call: there is no handler, so the call is only printed.
        System.out.println("oneWayConnect: " + str);
    }

    @Override
    public void broadcastMessage(String broadcast)
    {
        System.out.println("broadcast: " + broadcast);
    }

}
