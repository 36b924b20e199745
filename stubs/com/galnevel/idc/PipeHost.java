package com.galnevel.idc;

import com.belberel.ce.IPipe;
import com.belberel.ce.PipeFactory;
import com.galnevel.idc.common.ApplicationContext;
import com.galnevel.idc.common.IDCLauncher;
import com.galnevel.idc.common.mmb.AdminClient;
import com.galnevel.idc.common.util.DecodedFASTLogger;
import com.galnevel.idc.dcs.ds.xceds.CEContent;

import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for the host data-collection program, which is not part of this project. It does the
 * host's part and no more: loads the pipe that pipe.class names in a .properties file, hands it
 * every other setting, opens it, reads until the time or message count runs out (printing each
 * message's head, and each error code with its text), then closes it.
 * Usage: PipeHost settings.properties [seconds, default 10] [messages, 0 = no limit] [output file]
 */
public class PipeHost {
	public static void main(String[] args) throws Exception {
		Properties props = new Properties();
		InputStream in = new FileInputStream(args[0]);
		props.load(in);
		in.close();
		long seconds = args.length > 1 ? Long.parseLong(args[1]) : 10;
		int maxCount = args.length > 2 ? Integer.parseInt(args[2]) : 0;
		DataOutputStream out = args.length > 3 ? new DataOutputStream(new FileOutputStream(args[3])) : null;

		ApplicationContext ctx = ApplicationContext.getInstance();
		ctx.setLauncher(new IDCLauncher());
		ctx.setAppProps(props);
		ctx.setAdminClient(new AdminClient());
		DecodedFASTLogger fastLogger = new DecodedFASTLogger(props, ctx.getLauncher().getLogger());

		String className = props.getProperty("pipe.class");
		IPipe pipe = PipeFactory.getPipe(className);
		pipe.init(ctx, props);
		for (String name : props.stringPropertyNames()) {
			if (!name.equals("pipe.class")) {
				pipe.setProperty(name, props.getProperty(name));
			}
		}
		int ret = pipe.open();
		System.out.println("open " + className + ": " + ret + (ret == 0 ? "" : " " + pipe.getErrorText(ret)));

		int[] head = new int[IPipe.HeadSize];
		byte[] content = new byte[IPipe.ContentSize];
		long end = System.currentTimeMillis() + seconds * 1000;
		int count = 0;
		while (ret == 0 && System.currentTimeMillis() < end && (maxCount == 0 || count < maxCount)) {
			int code = pipe.read(head, content);
			if (code != 0) {
				String text = pipe.getErrorText(code);
				System.out.println("code " + code + ": " + text);
				ctx.getAdminClient().sendAlarm(3, code, text);
			}
			if (head[IPipe.Length] == 0) {
				Thread.sleep(1);
				continue;
			}
			count++;
			CEContent msg = new CEContent(head[IPipe.Length], head[IPipe.Count], String.valueOf(head[IPipe.Type]),
					head[IPipe.TimeStamp], head[IPipe.Duplicate], head[IPipe.Sequence], head[IPipe.Remain],
					head[IPipe.TotalIn], head[IPipe.Lost], Arrays.copyOf(content, head[IPipe.Length]));
			System.out.println(msg);
			if (out != null) {
				msg.writeContent(out);
			}
			if (fastLogger.isEnabled()) {
				Map<String, Object> fields = new LinkedHashMap<String, Object>();
				fields.put("head", msg.toString());
				fields.put("content", new String(msg.getContent(), "GBK"));
				fastLogger.log(msg.getMsgType(), fields);
			}
		}
		pipe.close();
		if (out != null) {
			out.close();
		}
		System.out.println(count + " messages");
		System.exit(0);
	}
}
