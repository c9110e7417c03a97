// TextAudio's audio thread: TextAudio.startAudioThread runs it on a new Thread, and run() is
// TextAudio's audio loop.
final class PlayerTask implements Runnable
{
	PlayerTask(GameApp host)
	{
	}
	
	
	public void run()
	{
		TextAudio.runAudioLoop();
	}
	
}
