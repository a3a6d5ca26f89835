/*
 * Load-test client for the Experior service. main reads a counter, a thread count and a test type
 * from the arguments, then starts plain threads that submit ExperiorServiceClient instances to one
 * shared 20-thread pool. Each instance builds its own ExperiorProxy, and its run sends a one-way
 * call plus a broadcast: counters times in single mode, or once per instance otherwise. The static
 * fields count, start, counters, threads and single are shared by every instance and thread.
 * runDouble, runCustom and runVoid show request-response calls with typed handlers, and runDouble
 * also times responses.
 */
package garrato.core.test;

import garrato.core.TypedResponseHandler;
import garrato.core.VoidHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.logging.Logger;

public class ExperiorServiceClient implements Runnable
{
    private static final Logger LOG = Logger.getLogger(ExperiorServiceClient.class.getName());

    private static final String COUNTER_TEXT = "Counter ";

    private static final VoidHolder VOID = new VoidHolder();
    /**
     * Pool with 20 core threads that runs every client instance; it is used here only through
     * execute.
     */
    private static ThreadPoolExecutor exec = new ScheduledThreadPoolExecutor(20);

    //Testing variables!
    private static int count = 0;
    /**
     * nanoTime stamp taken when runDouble receives its first response.
     */
    private static long start = 0;
    /**
     * First program argument: calls per instance in single mode, or instances per starter thread
     * in multiple mode.
     */
    private static int counters = 0;
    /**
     * Second program argument; it stays 5 when that argument is missing or not a number.
     */
    private static int threads = 5;

    private ExperiorProxy proxy;
    /**
     * Test type names that select multiple mode; only "multiple" is registered.
     */
    private static List<String> type = new ArrayList<String>();

    static
    {
        type.add("multiple");
    }

    /**
     * Set by main before the starter threads run, and read by run to choose its loop.
     */
    private static boolean single = false;

    public ExperiorServiceClient()
    {
        try
        {
            // If the proxy constructor throws, the exception is only logged and proxy stays null.
            proxy = new ExperiorProxy();
        }
        catch (Exception e)
        {
            LOG.severe("Exception on data load" + e);
        }
    }

    @Override
    public void run()
    {
        // Both modes send the same totals. With counters 100 and threads 5, single mode has 5
        // instances each sending 100 pairs, and multiple mode has 500 instances each sending 1
        // pair; either way that is 500 one-way calls and 500 broadcasts.
        if (single)
        {
            for (int i = 0; i < counters; i++)
            {
                runOneWay();
            }
        }
        else
        {
            runOneWay();
        }
    }

    private void runDouble()
    {
// Demo async run
        proxy.getReturnDouble(2.0, new TypedResponseHandler<Double>()
        {
            @Override
            public void handleResponse(Double aDouble)
            {
                if (count == 0)
                {
                    start = System.nanoTime();
                }

                System.out.println(COUNTER_TEXT + count++);
                // The post-increment above means count already holds the number of responses
                // received, so with counters 100 and threads 5 timing ends at the 500th response.
                if (count == counters * threads)
                {
                    long nsPerMs = 1000000;
                    long nstime = (System.nanoTime() - start);
                    long mstime = nstime / nsPerMs;

                    // Integer division, so the per-event millisecond figure is 0 whenever one
                    // event takes under a millisecond.
                    long nsperevent = (nstime / (counters * threads));
                    long msperevent = nsperevent / nsPerMs;

                    System.out.println("Total nstime " + nstime + "ns, " + mstime + "ms");
                    System.out.println("Per event nstime " + nsperevent + "ns, " + msperevent + "ms");
                }
            }

            @Override
            public void handleError(int statusCode, String text)
            {
                LOG.severe("Should not be here " + statusCode);
            }
        });
    }

    private void runCustom()
    {
// Demo out of the box custom object
        proxy.getReturnCustomObject(VOID, new TypedResponseHandler<Experior.InnerClass>()
        {
            @Override
            public void handleResponse(Experior.InnerClass innerClass)
            {
                System.out.println(COUNTER_TEXT + count++);
            }

            @Override
            public void handleError(int statusCode, String text)
            {
                LOG.severe("Should not be here " + statusCode);
            }
        });
    }

    private void runVoid()
    {
// Demo void return
        proxy.getReturnVoid(2.0, new TypedResponseHandler<Void>()
        {
            @Override
            public void handleResponse(Void aVoid)
            {
                System.out.println("Shouldn't be here " + aVoid);
            }

            @Override
            public void handleError(int statusCode, String text)
            {
                // ExperiorServiceImpl answers getReturnVoid only through handleError with status
                // 500, so this branch is the expected one.
                System.out.println("Got void err " + statusCode);
            }
        });

// Demo void holder return
        proxy.getReturnVoidHolder(2.0, new TypedResponseHandler<VoidHolder>()
        {
            @Override
            public void handleResponse(VoidHolder aVoid)
            {
                System.out.println("Got voidholder " + aVoid);
            }

            @Override
            public void handleError(int statusCode, String text)
            {
                System.out.println("Shouldn't be here " + statusCode);
            }
        });
    }

    private void runOneWay()
    {
//// Demo one way
        proxy.oneWayConnect("Test one way");

        // And a simple broadcast
        proxy.broadcastMessage("Test broadcast");
    }

    /**
     * Starts num threads, each submitting exactly one client to the pool.
     */
    private static void runSingleClientSet(int num)
    {
        for (int y = 0; y < num; y++)
        {
            Thread t = new Thread()
            {
                @Override
                public void run()
                {
                    exec.execute(new ExperiorServiceClient());
                }
            };
            t.start();
        }
    }

    /**
     * Starts num threads, each submitting counters clients, so num times counters instances run in
     * total.
     */
    private static void runDifferentClients(int num)
    {
        for (int y = 0; y < num; y++)
        {
            Thread t = new Thread()
            {
                @Override
                public void run()
                {
                    for (int i = 0; i < counters; i++)
                    {
                        exec.execute(new ExperiorServiceClient());
                    }
                }
            };
            t.start();
        }
    }

    public static void main(String[] args)
    {
        // Parsed outside the try, so a missing or non-numeric first argument ends main with an
        // exception.
        counters = Integer.parseInt(args[0]);

        try
        {
            threads = Integer.parseInt(args[1]);
            String testtype = args[2];

            // Any test type other than "multiple" selects single mode.
            if (testtype == null || !type.contains(testtype))
            {
                single = true;
                runSingleClientSet(threads);
            }
            else
            {
                runDifferentClients(threads);
            }
        }
        catch (ArrayIndexOutOfBoundsException | NumberFormatException e)
        {
            //Don't care
            single = true;
            // A missing or bad second or third argument falls back to single mode. threads keeps 5
            // if args[1] failed, or its parsed value if only args[2] was missing.
            runSingleClientSet(threads);
        }
    }

}
