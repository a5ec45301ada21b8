/*
 * Runs an emulated handheld game on three worker threads that share one ElektronikaEmu. The game
 * thread steps the emulator 16384 times a second and writes two 8-bit PCM samples per step into
 * one of two buffers. It wakes the audio thread when a buffer fills and the screen thread whenever
 * timer bit 7 is set. Button messages reach a main-thread handler, both from ElektronikaView,
 * which also gets keys as synthetic touches, and from onBackPressed; the handler switches between
 * menu and game with scale animations, toggles settings and counts long holds through timerCycles.
 * Settings and high scores are read in onCreate before the threads start, and saveSetup rewrites
 * all of them on setting changes, pause and destroy.
 */
package com.cytarex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

import java.util.Arrays;

public class ElektronikaActivity extends Activity implements SensorEventListener {

    /**
     * Output sample rate, twice timerClockFrequency because every emulator step emits two samples.
     */
    private static final int sampleRateHz = 32768;
    private static final float timerClockFrequency = 16384;                               //частота тактов эмуляции, Гц
    private static final int timerPerformanceNano = 1000000000;                     //наносекунд в секунде
	/**
	 * Nanoseconds per emulator step: 1e9 / 16384 ≈ 61035.16 ns, the amount the game loop takes
	 * from its time accumulator per step.
	 */
	private static final float timerTick = (1f/timerClockFrequency)*timerPerformanceNano;   //длительность одного такта, нс
	/**
	 * Lower bound for the stream buffer in bytes; at 32768 one-byte samples per second, 2622 bytes
	 * hold about 80 ms of sound and take 1311 emulator steps to fill.
	 */
	private static final int audioTrackBufferMin = 2622;

	/**
	 * Preference keys; the high-score keys get the game index appended, so game 3 is stored under
	 * HISCORE_A3 and HISCORE_B3.
	 */
	private static final String strTHIS_GAME = "THIS_GAME";
	private static final String strSHADOW = "SHADOW";
	private static final String strDOTS = "DOTS";
	private static final String strINACTIVE = "INACTIVE";
	private static final String strVIBRATION = "VIBRATION";
	private static final String strSCREEN = "SCREEN";
	private static final String strIM = "IM";
	private static final String strSOUND = "SOUND";
	private static final String strHISCORE_A = "HISCORE_A";
	private static final String strHISCORE_B = "HISCORE_B";

    /**
     * Countdown for long presses. A press sets it to 2 or 4, and the game thread decrements it
     * each time checkTimer reports true, vibrating when it reaches 0. A release reads 0 as a
     * completed hold and then resets it to -1, which stops the countdown because only positive
     * values are decremented.
     */
    private long timerCycles = -1;
    /**
     * Requested priority per worker thread: 0 none yet, 1 normal, 2 lowest; each thread compares
     * it with the last level it applied and changes its own priority at the top of its loop.
     */
    private byte gameThreadPriority = 0;
    private byte audioThreadPriority = 0;
    private byte screenThreadPriority = 0;

	/**
	 * Double buffer for the sound stream: the game thread fills one while the audio thread writes
	 * the other, and the matching isAudioReady flag marks a full buffer.
	 */
	private byte[] audioData0;
	private byte[] audioData1;
	private int audioTrackBufferSize;
	/**
	 * Next write position in the buffer being filled; only the game thread advances it, by two per
	 * step, so it stays even.
	 */
	private int audioIndex = 0;
	private AudioTrack audioTrack;
	private boolean isAudioReady0;
	private boolean isAudioReady1;
	AudioManager audioManager;

	private SensorManager sensorManager;
	private Sensor sensorGravity;
	/**
	 * Last accepted normalized gravity components, used as the shadow offset and as the baseline
	 * for the 0.05 change threshold in getGravity.
	 */
	private float gravityPrevX = 0f;
	private float gravityPrevY = 0f;
	
	private ElektronikaEmu elektronikaEmu;
	private ElektronikaView elektronikaView;
    private Thread gameThread;
    private Thread audioThread;
    private Thread screenThread;

    /**
     * Running mode A or B; a press sets one only when neither is set, and game over, reset or a
     * game change clears both.
     */
    private boolean isGameA = false;
    private boolean isGameB = false;
    /**
     * True while a scale animation runs; set before startAnimation and cleared in a listener, it
     * blocks new animations and skips repaint requests and screen-thread checks meanwhile.
     */
    private boolean isAnimating = false;
    /**
     * Loop condition of all three worker threads; cleared only in onDestroy.
     */
    private boolean isRunning = false;
    /**
     * Wait flags for the audio and screen threads, each guarded by its pause object: the waiting
     * thread sets it true and waits until the game thread sets it false and notifies, or until
     * isRunning turns false.
     */
    private boolean isAudioPaused = false;
	private boolean isScreenPaused = false;
    private Object audioPauseObject = new Object();
	private Object screenPauseObject = new Object();
	/**
	 * Scale factors for menu transitions: entering a game grows the view by F, leaving a game
	 * shrinks it to f.
	 */
	double F = 1.61803398875;
	double f = 0.61803398875;

	/**
	 * Created on the main thread with the default constructor, so it runs there and the animations
	 * and view calls below happen on the UI thread. msg.what picks the button; msg.arg2 greater
	 * than zero means press, anything else release.
	 */
	@SuppressLint("HandlerLeak")
    private final Handler handler = new Handler() {
    	Animation scaleAnimation;
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// In the menu a press selects alternate screen 2 only if either high score of the
			// current game is at least 100, e.g. scores 120 and 40 qualify, 90 and 99 do not. In a
			// game a press with no mode running arms a two-tick hold, and releasing after the
			// countdown reached 0 sets the emulator clock to the device time.
			case 28676: {
				if(elektronikaView.isMenu) {
					if (msg.arg2 > 0 && 
						elektronikaView.elektronikaDisplay.altScreen != 2 &&
						((elektronikaEmu.hiScoresA[elektronikaEmu.gameIndex] >= 100 || 
								elektronikaEmu.hiScoresB[elektronikaEmu.gameIndex] >= 100))) {
						elektronikaView.elektronikaDisplay.altScreen = 2;
						isGameA = false;
						isGameB = false;
						elektronikaView.gameChange();
					}
				} else {
					if(msg.arg2 > 0) {
						if(!isGameA && !isGameB) {
							timerCycles = 2;
						}
					} else {
						// удержание до срабатывания таймера - синхронизация часов
						if(timerCycles  == 0) {
							syncTime();
						}
						timerCycles = -1; 
					}
				}
				break;
			}
			
			// Same pattern with threshold 50 for alternate screen 1. In a game a press starts mode
			// B and arms a two-tick hold; a release after the countdown completes waits 50 ms and
			// then calls startScore(1).
			case 28677: {
				if(elektronikaView.isMenu) {
					if (msg.arg2 > 0 && 
						elektronikaView.elektronikaDisplay.altScreen != 1 &&
						((elektronikaEmu.hiScoresA[elektronikaEmu.gameIndex] >= 50 || 
								elektronikaEmu.hiScoresB[elektronikaEmu.gameIndex] >= 50))) {
						elektronikaView.elektronikaDisplay.altScreen = 1;
						isGameA = false;
						isGameB = false;
						elektronikaView.gameChange();
					}
				} else {
					if(msg.arg2 > 0) {
						if(!isGameA && !isGameB) {
							isGameB = true;
							timerCycles = 2;
						}
					} else {
						if(isGameB) {
							if (timerCycles  == 0) {
								try {
									Thread.sleep(50);
								} catch (Exception ex) {
									ex.getLocalizedMessage();
								}
								elektronikaEmu.startScore(1);
							}
						}
						timerCycles = -1;
					}
				}
				break;
			}
			
			// Alternate screen 0 needs no score. In a game a press starts mode A with a two-tick
			// hold, and a completed hold calls startScore(0) after 50 ms; any release disarms the
			// countdown.
			case 28678: {
				if(elektronikaView.isMenu) {
					if (msg.arg2 > 0 && elektronikaView.elektronikaDisplay.altScreen != 0) {
						elektronikaView.elektronikaDisplay.altScreen = 0;
						isGameA = false;
						isGameB = false;
						elektronikaView.gameChange();
					}
				} else {
					if(msg.arg2 > 0) {
						if(!isGameB && !isGameA) {
							isGameA = true;
							timerCycles = 2;
						}
					} else {
						if(isGameA) {
							if (timerCycles  == 0) {
								try {
									Thread.sleep(50);
								} catch (InterruptedException ex) {
									ex.getLocalizedMessage();
								}
								elektronikaEmu.startScore(0);
							}
						}
						timerCycles = -1;
					}
				}
				break;
			}
			
			// вибрация
			case 28679: {
				// In the menu a press flips vibration and saves at once; in a game the hold needs
				// four ticks, after which the release calls openAll.
				if(elektronikaView.isMenu) {
					if(msg.arg2 > 0) {
						elektronikaEmu.isVibration = !elektronikaEmu.isVibration;
						elektronikaView.postInvalidate();
						saveSetup();
					}
				} else {
					if(msg.arg2 > 0) {
						timerCycles = 4; 
					} else {
						if(timerCycles  == 0) {
							elektronikaEmu.openAll();
						}
						timerCycles = -1;
					}
				}
				break;
			}
			
			// отображение неактивных сегментов, точек и тени
			case 28680: {
				// The three display options are toggled together, all following isShowInactive;
				// turning them on restores the shadow from the last gravity reading instead of
				// waiting for the next sensor change.
				if(elektronikaView.isMenu) {
					if(msg.arg2 > 0) {
						elektronikaEmu.isShowInactive = !elektronikaEmu.isShowInactive;
						elektronikaEmu.isShowDots = elektronikaEmu.isShowInactive;
						elektronikaEmu.isShowShadow = elektronikaEmu.isShowInactive; 
						if (elektronikaEmu.isShowInactive) {
							elektronikaView.setShadow(-gravityPrevX, -gravityPrevY);
						} else {
							elektronikaView.setShadow(0, 0);
						}
						elektronikaView.elektronikaDisplay.repaint(true);
						if(!isAnimating) {
							elektronikaView.postInvalidate();
						}
						saveSetup();
					}
				} else {
					// Press clears and resets the emulator with portClear held at 0; release sets it
					// back to 1. A long hold additionally restores every setting to default and
					// returns to game 1.
					if(msg.arg2 > 0) {
						elektronikaEmu.updateHiScores();
						isGameA = false;
						isGameB = false;
						elektronikaEmu.portClear = 0;
						elektronikaEmu.reset();
						timerCycles = 4; 
					} else {
						// долгое удержание - сброс всех настроек
						if(timerCycles  == 0) {
							elektronikaEmu.closeAll();
							isGameA = false;
							isGameB = false;
							elektronikaEmu.isSound = true;
							elektronikaEmu.isVibration = true;
							elektronikaEmu.isShowShadow = true;
							elektronikaEmu.isShowDots = true; 
							elektronikaEmu.isShowInactive = true; 
							elektronikaView.isIMPressed = false;
							elektronikaView.isScreenPressed = false;
							elektronikaView.elektronikaDisplay.altScreen = 0;
							elektronikaView.gameChange(1);
							saveSetup();
						}
						timerCycles = -1;
						elektronikaEmu.portClear = 1;
					}
				}
				break;
			}
			
			// смена игры в меню
			case 28681: {
				// Switches to the neighbouring game only in the menu and outside animations. High
				// scores are stored first so the current results are kept, and both modes are
				// cleared so the new game starts idle; this case passes false, the next one true.
				if(msg.arg2 > 0) {
					if(!isAnimating) {
						if(elektronikaView.isMenu) {
							elektronikaEmu.updateHiScores();
							isGameA = false;
							isGameB = false;
							gameThreadPriority = 2;
							elektronikaView.gameChange(false);
							gameThreadPriority = 1;
						}
					}
				}
				break;
			}
			
			// смена игры в меню
			case 28682: {
				if(msg.arg2 > 0) {
					if(!isAnimating) {
						if(elektronikaView.isMenu) {
							elektronikaEmu.updateHiScores();
							isGameA = false;
							isGameB = false;
							gameThreadPriority = 2;
							elektronikaView.gameChange(true);
							gameThreadPriority = 1;
						}
					}
				}
				break;
			}
			
			// кнопка ИМ: выход из игры в меню
			case 28683: {
				// The first use of this button is recorded and persisted, on press or release.
				if(!elektronikaView.isIMPressed) {
					elektronikaView.isIMPressed = true; 
					saveSetup();
				}
				if(msg.arg2 > 0) {
					if(!isAnimating && !elektronikaView.isScaledIn) {
						// Leaving a game: buttons are released and portClear set to 0 before the
						// 500 ms shrink, while audio pauses and the menu flags are set only when
						// it ends. isMenuOdd flips on each exit and later chooses the store page
						// in openArithmeticInPlayMarket.
						if (!elektronikaView.isMenu) {
							isAnimating = true;
							elektronikaView.buttonsRelease();
							elektronikaEmu.portClear = 0;
							
							elektronikaEmu.updateHiScores();
							elektronikaView.drawLines();
							elektronikaView.isMenuOdd = !elektronikaView.isMenuOdd;
							scaleAnimation = new ScaleAnimation(1, (float) f, 1, (float) f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
							scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
								@Override public void onAnimationStart(Animation animation) {}
								@Override
								public void onAnimationEnd(Animation animation) {
									audioTrack.pause();
									elektronikaView.isMenu = true;
									elektronikaView.isScaledOut = true;
									elektronikaView.postInvalidate();
									isAnimating = false;
								}
								@Override public void onAnimationRepeat(Animation animation) {}
							});
							scaleAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
							scaleAnimation.setFillAfter(false);
							scaleAnimation.setDuration(500);
							elektronikaView.startAnimation(scaleAnimation);
						} else {
							// Pressed in the menu, the button opens a store page when isOmed is
							// set and otherwise moves the task to the back.
							if(elektronikaEmu.isOmed) {
								openAppInPlayMarket();
							} else {
								exitApp();
							}
						}
					}
				}
				break;
			}
			
			// вход в игру из меню и масштабирование экрана
			case 28684: {
				// Does nothing unless the current game has been opened.
				if(elektronikaEmu.gameOpened[elektronikaEmu.gameIndex] != 0) {
					if(msg.arg2 > 0) {
						// From the menu the view grows by F over 500 ms; portClear returns to 1
						// and playback resumes only at the end, mirroring the exit animation.
						if(!isAnimating && elektronikaView.isMenu) {
							isAnimating = true;
							elektronikaView.buttonsRelease();
							scaleAnimation = new ScaleAnimation(1, (float) F, 1, (float) F, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
							scaleAnimation.setAnimationListener(new Animation.AnimationListener() {

								@Override public void onAnimationStart(Animation animation) {}

								@Override
								public void onAnimationEnd(Animation animation) {
									isAnimating = false;
									elektronikaView.isMenu = false;
									elektronikaView.isScaledOut = false;
									elektronikaEmu.portClear = 1;
									elektronikaView.postInvalidate();
									audioTrack.play();
								}
								@Override public void onAnimationRepeat(Animation animation) {}
							});
							scaleAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
							scaleAnimation.setFillAfter(false);
							scaleAnimation.setDuration(500);
							elektronikaView.startAnimation(scaleAnimation);
						} else {
							if(msg.arg2 > 0) {
								// In a game the button toggles a 1.9x zoom. Zooming out clears
								// isScaledIn at its start, zooming in sets it at its end, and both
								// keep the final scale through fillAfter. When the zoom-out block
								// runs it sets isAnimating, which keeps the zoom-in block from
								// also starting for the same message.
								if(!isAnimating && elektronikaView.isScaledIn) {
									isAnimating = true;
									elektronikaView.buttonsRelease();
									scaleAnimation = new ScaleAnimation(1.9f, 1f, 1.9f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
									scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
										@Override public void onAnimationRepeat(Animation animation) {}
										@Override public void onAnimationStart(Animation animation) {
											elektronikaView.isScaledIn = false;
											elektronikaView.postInvalidate();
										}
										@Override public void onAnimationEnd(Animation animation) {
											isAnimating = false;
										}
									});
									scaleAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
									scaleAnimation.setFillAfter(true);
									scaleAnimation.setDuration(500);
									elektronikaView.startAnimation(scaleAnimation);
								}
								if(!isAnimating && !elektronikaView.isScaledIn) {
									// The first zoom-in is recorded and persisted.
									if(!elektronikaView.isScreenPressed) {
										elektronikaView.isScreenPressed = true;
										saveSetup();
									}
									isAnimating = true;
									elektronikaView.buttonsRelease();
									scaleAnimation = new ScaleAnimation(1f, 1.9f, 1f, 1.9f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
									scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
										@Override public void onAnimationStart(Animation animation) {}
										@Override public void onAnimationRepeat(Animation animation) {}
										@Override
										public void onAnimationEnd(Animation animation) {
											elektronikaView.isScaledIn = true;
											elektronikaView.postInvalidate();
											isAnimating = false;
										}
									});
									scaleAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
									scaleAnimation.setFillAfter(true);
									scaleAnimation.setDuration(500);
									elektronikaView.startAnimation(scaleAnimation);
								}
							}
						}
					}
				}
				break;
			}
			
			// ссылка на другое приложение в магазине
			case 28685: {
				// Opens a store page, from the menu only.
				if(elektronikaView.isMenu) {
					openArithmeticInPlayMarket();
				}
				break;
			}
			
			// звук
			case 28686: {
				// Flips sound in the menu; the audio thread checks isSound before each write, so
				// the change takes effect at the next buffer.
				if(elektronikaView.isMenu) {
					if(msg.arg2 > 0) {
						elektronikaEmu.isSound = !elektronikaEmu.isSound;
						elektronikaView.postInvalidate();
						saveSetup();
					}
				}
				break;
			}
			}
			
			super.handleMessage(msg);
		}
	};
	
    
    /**
     * Must run after the view has its emulator, since it reads gameCount and calls gameChange.
     * Scores missing from storage read as -1 and become 25, except for games from index 3 up when
     * isOmed is set, which keep -1.
     */
    private void loadSetup() {
        SharedPreferences myPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        for(int i=0; i<elektronikaEmu.gameCount; i++) {
            elektronikaEmu.hiScoresA[i] = myPreferences.getInt(strHISCORE_A + Integer.toString(i), -1);
            elektronikaEmu.hiScoresB[i] = myPreferences.getInt(strHISCORE_B + Integer.toString(i), -1);
            
            if (!elektronikaEmu.isOmed || i<3) {
	            if(elektronikaEmu.hiScoresA[i] == -1) {
	            	elektronikaEmu.hiScoresA[i] = 25;
	            }
	            
	            if(elektronikaEmu.hiScoresB[i] == -1) {
	            	elektronikaEmu.hiScoresB[i] = 25;
	            }
            }
        }
        
        // The saved game index falls back to 1 when that game is not opened; checkOpened runs
        // first so gameOpened is filled before the check.
        int n = myPreferences.getInt(strTHIS_GAME, 1);
        isGameA = false;
        isGameB = false;
    	elektronikaEmu.checkOpened();
    	if(elektronikaEmu.gameOpened[n] == 0) {
    		n = 1; 
    	}
    	
    	elektronikaView.gameChange(n);
    	
        elektronikaEmu.isSound = myPreferences.getBoolean(strSOUND, true);
    	
        elektronikaEmu.isVibration = myPreferences.getBoolean(strVIBRATION, true);
		
        elektronikaEmu.isShowShadow = myPreferences.getBoolean(strSHADOW, true);
		
        elektronikaEmu.isShowDots = myPreferences.getBoolean(strDOTS, true);
        
        elektronikaEmu.isShowInactive = myPreferences.getBoolean(strINACTIVE, true);
		
        // Both first-use markers default to false, so a fresh install has neither recorded.
        elektronikaView.isIMPressed = myPreferences.getBoolean(strIM, false);
		
        elektronikaView.isScreenPressed = myPreferences.getBoolean(strSCREEN, false);
		
        elektronikaEmu.setHiScoreA();
        elektronikaEmu.setHiScoreB();
    }
    
    /**
     * clear() comes first so the stored set is exactly what follows; updateHiScores runs before
     * the scores are copied, and apply writes asynchronously.
     */
    private void saveSetup() {
        SharedPreferences myPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // получим редактор для управления настройками
        SharedPreferences.Editor myEditor = myPreferences.edit();
        myEditor.clear();
        elektronikaEmu.updateHiScores();
        for(int i=0; i<elektronikaEmu.gameCount; i++) {
            myEditor.putInt(strHISCORE_A + Integer.toString(i), elektronikaEmu.hiScoresA[i]);
            myEditor.putInt(strHISCORE_B + Integer.toString(i), elektronikaEmu.hiScoresB[i]);
        }
    	
        myEditor.putInt(strTHIS_GAME, elektronikaEmu.gameIndex);
        
        myEditor.putBoolean(strSOUND, elektronikaEmu.isSound);
    	
        myEditor.putBoolean(strVIBRATION, elektronikaEmu.isVibration);
		
        myEditor.putBoolean(strSHADOW, elektronikaEmu.isShowShadow);
		
        myEditor.putBoolean(strDOTS, elektronikaEmu.isShowDots);
        
        myEditor.putBoolean(strINACTIVE, elektronikaEmu.isShowInactive);
		
        myEditor.putBoolean(strIM, elektronikaView.isIMPressed);
		
        myEditor.putBoolean(strSCREEN, elektronikaView.isScreenPressed);
        
        myEditor.apply();
	}

    /**
     * Passes local time as seconds since midnight, e.g. 13:05:20 gives 13*3600 + 5*60 + 20 =
     * 47120.
     */
    private void syncTime() {
		Time time = new Time(Time.getCurrentTimezone());
		time.setToNow();
		int x = time.hour*3600+time.minute*60+time.second;
		elektronikaEmu.setTime(x);
	}
    
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Raises the main thread, which runs the handler and the view, to urgent-audio priority;
        // onPause lowers it and onResume raises it again.
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
		Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
		Process.setThreadPriority(Process.myTid(), Process.THREAD_PRIORITY_URGENT_AUDIO);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);        
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// полноэкранный режим со скрытыми системными панелями
		int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		getWindow().getDecorView().setSystemUiVisibility(uiOptions);
        
        // Created before the view is wired so setEmu and loadSetup have an emulator to work on.
        elektronikaEmu = new ElektronikaEmu();
        
        setContentView(R.layout.activity_elektronika);
        
        // Initialize ElektronikaView
        elektronikaView = findViewById(R.id.elektronikaView);

        // запрос на получание реальных размеров
        Display display = getWindowManager().getDefaultDisplay();
    	DisplayMetrics displayMetrics = new DisplayMetrics();
    	
        // getRealMetrics includes the area of the hidden system bars, matching the immersive mode
        // set above.
        display.getRealMetrics(displayMetrics);
        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;
        
        elektronikaView.initialize(screenWidth, screenHeight);
        
        elektronikaView.setParentMessageHandler(handler);
        elektronikaView.setEmu(elektronikaEmu);
    	
    	elektronikaView.elektronikaDisplay.setPlateBitmap(4, 
    			BitmapFactory.decodeResource(getResources(), R.drawable.im09));
    	elektronikaView.elektronikaDisplay.setPlateBitmap(6, 
    			BitmapFactory.decodeResource(getResources(), R.drawable.im13));
    	elektronikaView.elektronikaDisplay.setPlateBitmap(24, 
    			BitmapFactory.decodeResource(getResources(), R.drawable.im00));
    	
        // размер буфера округляется вверх до чётного
        audioTrackBufferSize = (AudioTrack.getMinBufferSize(sampleRateHz,
			    	AudioFormat.CHANNEL_OUT_MONO,
			    	AudioFormat.ENCODING_PCM_8BIT)  - 1)/2*2+2;
		// The platform minimum was rounded up to an even count, e.g. 3001 gives 3000/2*2+2 = 3002
		// while 3000 stays 3000. The floor of 2622 is even too. The game thread writes two bytes
		// per step and checks for a full buffer only after both, so an odd size would let the
		// second write run past the end.
		if(audioTrackBufferSize < audioTrackBufferMin) { audioTrackBufferSize = audioTrackBufferMin; }
		audioData0 = new byte[audioTrackBufferSize];
		audioData1 = new byte[audioTrackBufferSize];
		
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		
		loadSetup();
		
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		assert sensorManager != null;
		sensorGravity = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
		elektronikaView.isKeyboard = getResources().getConfiguration().keyboard == Configuration.KEYBOARD_QWERTY;
		
		// 0x80 is the midpoint of unsigned 8-bit PCM, so both buffers start as silence.
		Arrays.fill(audioData0, (byte) 0x80);
		Arrays.fill(audioData1, (byte) 0x80);
        
	    // Streaming mono 8-bit track on the music stream, the one the volume keys adjust; write
	    // blocks while the track's buffer is full, which paces the audio thread.
	    audioTrack = new AudioTrack(
    		AudioManager.STREAM_MUSIC,
    		sampleRateHz,
    		AudioFormat.CHANNEL_OUT_MONO,
    		AudioFormat.ENCODING_PCM_8BIT,
    		audioTrackBufferSize,
    		AudioTrack.MODE_STREAM);
		if(audioTrack != null) { audioTrack.play(); }
        
        // Shared state is set before any worker starts, and each priority request is set to 1 so a
        // thread's first loop pass applies its normal level.
        audioIndex = 0;
        isAudioPaused = false;
		isScreenPaused = false;
    	isRunning = true;
		gameThread = new Thread(gameRunnable);
        gameThread.setPriority(Thread.NORM_PRIORITY);
		gameThreadPriority = 1;
        gameThread.start();
		audioThread = new Thread(audioRunnable);
        audioThread.setPriority(Thread.NORM_PRIORITY);
        audioThreadPriority = 1;
        audioThread.start();
		screenThread = new Thread(screenRunnable);
        screenThread.setPriority(Thread.NORM_PRIORITY);
		screenThreadPriority = 1;
        screenThread.start();
    }

    @Override
    protected void onPause() {
        // Only in a game is portClear set to 0 here; onResume sets it back to 1 under the same
        // condition.
        if(!elektronikaView.isMenu) {
			elektronikaEmu.portClear = 0;
        }
        
        saveSetup();

		// Lowest-priority requests; each worker applies its own on its next loop pass.
		audioThreadPriority = 2;
		screenThreadPriority = 2;
		gameThreadPriority = 2;
		
		sensorManager.unregisterListener(this, sensorGravity);
		
		// Both ready flags are cleared and the buffers refilled with silence before the flush, so
		// no pending buffer is marked ready when the track pauses.
		if (audioTrack != null) { 
			isAudioReady0 = false;
			isAudioReady1 = false;
			Arrays.fill(audioData0, (byte) 0x80);
			Arrays.fill(audioData1, (byte) 0x80);
			audioTrack.flush();
			audioTrack.pause();
		}
		handler.removeCallbacksAndMessages(this);
		Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
		Process.setThreadPriority(Process.THREAD_PRIORITY_LOWEST);
		Process.setThreadPriority(Process.myTid(), Process.THREAD_PRIORITY_LOWEST);
        super.onPause();
    }
    
    @Override
    protected void onResume() {
        // Reverses onPause: registers the gravity listener only if the device has that sensor,
        // hides the system bars again and sets all three priority requests back to normal.
        super.onResume();
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
		Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
		Process.setThreadPriority(Process.myTid(), Process.THREAD_PRIORITY_URGENT_AUDIO);

		if (sensorGravity != null) { sensorManager.registerListener(this, sensorGravity, SensorManager.SENSOR_DELAY_UI); }
        
		// полноэкранный режим со скрытыми системными панелями
		int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
    	getWindow().getDecorView().setSystemUiVisibility(uiOptions);
    	
		// The Java priorities are set directly from here; the matching Process levels are applied
		// by each thread itself.
		gameThread.setPriority(Thread.NORM_PRIORITY);
		gameThreadPriority = 1;
		audioThread.setPriority(Thread.NORM_PRIORITY);
		audioThreadPriority = 1;
		screenThread.setPriority(Thread.NORM_PRIORITY);
		screenThreadPriority = 1;
		if(audioTrack != null) { audioTrack.play(); }
        if(!elektronikaView.isMenu) {
			elektronikaEmu.portClear = 1;
        }
    }
    
    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    @Override
    protected void onDestroy() {
        saveSetup();
        // isRunning is cleared before the notifies, so each woken thread finds it false in its
        // wait loop and leaves; the game thread ends at its next loop check.
        isRunning = false;
        // будим ждущие потоки звука и экрана, чтобы они увидели остановку и завершились
        synchronized(audioPauseObject) { audioPauseObject.notify(); }
        synchronized(screenPauseObject) { screenPauseObject.notify(); }
    	if (audioTrack != null) { 
    		audioTrack.pause();
    		audioTrack.flush();
    		audioTrack.stop();
    		audioTrack.release();
    		audioTrack = null;
		}
		handler.removeCallbacksAndMessages(this);
        super.onDestroy();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {
    }
    
    @Override
    public void onSensorChanged(SensorEvent event)
    {
        if (event.sensor.getType() == Sensor.TYPE_GRAVITY)
        {
            getGravity(event);
        }
    }
    
    /**
     * Reads the gravity vector with axes 0 and 1 swapped and divides x and y by the full 3D
     * length, so each lies in [-1, 1]. A reading is accepted only when either component moved more
     * than 0.05 since the last accepted one: 0.10 to 0.14 is ignored, 0.10 to 0.16 is taken. The
     * shadow offset is set opposite to gravity.
     */
    private void getGravity(SensorEvent event) {
        float gravityX = event.values[1];
        float gravityY = event.values[0];
        float gravityZ = event.values[2];
        float normal = (float) Math.sqrt(Math.pow(gravityX, 2) + Math.pow(gravityY, 2) + Math.pow(gravityZ, 2));
        gravityX /= normal;
        gravityY /= normal;
        if(Math.abs(gravityPrevX-gravityX) > 0.05f || Math.abs(gravityPrevY-gravityY) > 0.05f) {
        	gravityPrevX = gravityX;
        	gravityPrevY = gravityY;
        	if(elektronikaEmu.isShowShadow) { 
        		elektronikaView.setShadow(-gravityX, -gravityY); 
        		if(!isAnimating) {
        			elektronikaView.postInvalidate();
        		}
        	}
        }
    }
    
	/**
	 * Moves the task to the background without finishing the activity; the worker threads keep
	 * their loops until onDestroy clears isRunning.
	 */
	public void exitApp() {
	    moveTaskToBack(false);
    }
	
	/**
	 * Tries the store's own app first through setPackage; if no activity there handles the intent,
	 * the same intent without a package is started.
	 */
	public void openAppInPlayMarket() {
		String appId = "com.elektronika";
		Intent intent = new Intent (Intent.ACTION_VIEW)
		.setData(Uri.parse(String.format("https://play.google.com/store/apps/details?id=%s", appId)))
		.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
		.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
		.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		try {
			startActivity(new Intent(intent).setPackage("com.android.vending"));
		} catch (ActivityNotFoundException e) {
			startActivity(intent);
		}
	}
	
	/**
	 * Picks one of three store pages: one when isOmed is set, otherwise one for each value of
	 * isMenuOdd, which flips each time a game is left for the menu.
	 */
	public void openArithmeticInPlayMarket() {
		String appId = "com.elektronika.arithmetic";
		if(elektronikaEmu.isOmed) {
			appId = "com.linesexe.free";
		} else {
			if (elektronikaView.isMenuOdd) {
				appId = "com.linesexe";
			}
		}
		Intent intent = new Intent (Intent.ACTION_VIEW)
		.setData(Uri.parse(String.format("https://play.google.com/store/apps/details?id=%s", appId)))
		.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
		.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
		.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		try {
			startActivity(new Intent(intent).setPackage("com.android.vending"));
		} catch (ActivityNotFoundException e) {
			startActivity(intent);
		}
	}
    
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// если аппаратная клавиатура открыта
		if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
			if(!elektronikaView.isKeyboard) {
				elektronikaView.isKeyboard = true;
				elektronikaView.postInvalidate();
			}
		}
		// если скрыта
		if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {
			if(elektronikaView.isKeyboard) {
				elektronikaView.isKeyboard = false;
				elektronikaView.postInvalidate();
			}
		}
	}
	
	@Override
    public void onBackPressed()
    {
	    // In the menu the task goes to the back. In a game a press message goes to the handler:
	    // 28684 to undo the zoom when the view is zoomed in, otherwise 28683 to return to the
	    // menu.
	    if(!elektronikaView.isMenu) {
    		Message msg = handler.obtainMessage();
	    	msg.arg2 = 1;
		    if(elektronikaView.isScaledIn) {
				msg.arg1 = 0;
				msg.what = 28684;
		    } else {
				msg.arg1 = 0;
				msg.what = 28683;
		    }
			handler.sendMessage(msg);
	    } else {
	    	exitApp();
	    }
    }
    
    // клавиши эмулируют касание соответствующей кнопки на экране
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Keys reach the game through the same path as touches: a down touch is built at the
    	// on-screen position of the mapped button and dispatched to the view.
    	int x = 0, y = 0, action = MotionEvent.ACTION_DOWN, metaState = 0;
    	long downTime = SystemClock.uptimeMillis();
    	long eventTime = SystemClock.uptimeMillis();
		switch (keyCode) {
	    // Back-type keys and the volume keys return early and dispatch no touch.
	    case KeyEvent.KEYCODE_BACK: // 4
	    case KeyEvent.KEYCODE_DEL: // 67
	    case KeyEvent.KEYCODE_ESCAPE: // 111
	    case KeyEvent.KEYCODE_NUMPAD_5: // 149
	    	onBackPressed();
	    	return true;
		case KeyEvent.KEYCODE_1: // 8
		case KeyEvent.KEYCODE_F1: // 131
		case KeyEvent.KEYCODE_NUMPAD_DIVIDE: // 154
			x = elektronikaView.getButtonScreenX(6);
			y = elektronikaView.getButtonScreenY(6);
			break;
		case KeyEvent.KEYCODE_2: // 9
		case KeyEvent.KEYCODE_F2: // 132
		case KeyEvent.KEYCODE_NUMPAD_MULTIPLY: // 155
			x = elektronikaView.getButtonScreenX(5);
			y = elektronikaView.getButtonScreenY(5);
			break;
		case KeyEvent.KEYCODE_3: // 10
		case KeyEvent.KEYCODE_F3: // 133
		case KeyEvent.KEYCODE_NUMPAD_SUBTRACT: // 156
			x = elektronikaView.getButtonScreenX(4);
			y = elektronikaView.getButtonScreenY(4);
			break;
		case KeyEvent.KEYCODE_4: // 11
		case KeyEvent.KEYCODE_F4: // 134
		case KeyEvent.KEYCODE_NUMPAD_ADD: // 157
			x = elektronikaView.getButtonScreenX(7);
			y = elektronikaView.getButtonScreenY(7);
			break;
		case KeyEvent.KEYCODE_5: // 12
		case KeyEvent.KEYCODE_FORWARD_DEL: // 112
		case KeyEvent.KEYCODE_F5: // 135
		case KeyEvent.KEYCODE_NUMPAD_COMMA: // 159
			x = elektronikaView.getButtonScreenX(8);
			y = elektronikaView.getButtonScreenY(8);
			break;
		case KeyEvent.KEYCODE_6: // 13
		case KeyEvent.KEYCODE_F6: // 136
			x = elektronikaView.getButtonScreenX(14);
			y = elektronikaView.getButtonScreenY(14);
			break;
		case KeyEvent.KEYCODE_7: // 14
		case KeyEvent.KEYCODE_8: // 15
		case KeyEvent.KEYCODE_F7: // 137
		case KeyEvent.KEYCODE_F8: // 138
			x = elektronikaView.getButtonScreenX(13);
			y = elektronikaView.getButtonScreenY(13);
			break;
		case KeyEvent.KEYCODE_DPAD_UP: // 19
		case KeyEvent.KEYCODE_SPACE: // 62
		case KeyEvent.KEYCODE_NUMPAD_8: // 152
			x = elektronikaView.getButtonScreenX(12);
			y = elektronikaView.getButtonScreenY(12);
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN: // 20
		case KeyEvent.KEYCODE_TAB: // 61
		case KeyEvent.KEYCODE_ENTER: // 66
		case KeyEvent.KEYCODE_NUMPAD_2: // 146
		case KeyEvent.KEYCODE_NUMPAD_ENTER: // 160
			// Down and enter-type keys hit button 12 in the menu and button 11 in a game.
			if(elektronikaView.isMenu) {
				x = elektronikaView.getButtonScreenX(12);
				y = elektronikaView.getButtonScreenY(12);
			} else {
				x = elektronikaView.getButtonScreenX(11);
				y = elektronikaView.getButtonScreenY(11);
			}
			break;
		case KeyEvent.KEYCODE_DPAD_LEFT: // 21
		case KeyEvent.KEYCODE_SHIFT_LEFT: // 59
		case KeyEvent.KEYCODE_NUMPAD_4: // 148
			x = elektronikaView.getButtonScreenX(9);
			y = elektronikaView.getButtonScreenY(9);
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT: // 22
		case KeyEvent.KEYCODE_SHIFT_RIGHT: // 60
		case KeyEvent.KEYCODE_NUMPAD_6: // 150
			x = elektronikaView.getButtonScreenX(10);
			y = elektronikaView.getButtonScreenY(10);
			break;
		case KeyEvent.KEYCODE_VOLUME_UP: // 24
			audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
			return true;
		case KeyEvent.KEYCODE_VOLUME_DOWN: // 25
			audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
			return true;
		case KeyEvent.KEYCODE_A: // 29
		case KeyEvent.KEYCODE_S: // 47
		case KeyEvent.KEYCODE_MOVE_END: // 123
		case KeyEvent.KEYCODE_NUMPAD_1: // 145
			x = elektronikaView.getButtonScreenX(2);
			y = elektronikaView.getButtonScreenY(2);
			break;
		case KeyEvent.KEYCODE_Q: // 45
		case KeyEvent.KEYCODE_W: // 51
		case KeyEvent.KEYCODE_MOVE_HOME: // 122
		case KeyEvent.KEYCODE_NUMPAD_7: // 151
			x = elektronikaView.getButtonScreenX(3);
			y = elektronikaView.getButtonScreenY(3);
			break;
		case KeyEvent.KEYCODE_LEFT_BRACKET: // 71
		case KeyEvent.KEYCODE_RIGHT_BRACKET: // 72
		case KeyEvent.KEYCODE_PAGE_UP: // 92
		case KeyEvent.KEYCODE_NUMPAD_9: // 153
			x = elektronikaView.getButtonScreenX(1);
			y = elektronikaView.getButtonScreenY(1);
			break;
		case KeyEvent.KEYCODE_SEMICOLON: // 74
		case KeyEvent.KEYCODE_APOSTROPHE: // 75
		case KeyEvent.KEYCODE_PAGE_DOWN: // 93
		case KeyEvent.KEYCODE_NUMPAD_3: // 147
			x = elektronikaView.getButtonScreenX(0);
			y = elektronikaView.getButtonScreenY(0);
			break;
		}
    	// The synthetic event is recycled right after dispatch.
    	MotionEvent event2 = MotionEvent.obtain(downTime, eventTime, action, x, y, metaState);
    	elektronikaView.dispatchTouchEvent(event2);
    	event2.recycle();
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
    	// Sends the up touch for the same key-to-button mapping as onKeyDown, including the
    	// menu-dependent choice for down and enter-type keys.
    	int x = 0, y = 0, action = MotionEvent.ACTION_UP, metaState = 0;
    	long downTime = SystemClock.uptimeMillis();
    	long eventTime = SystemClock.uptimeMillis();
		switch (keyCode) {
		case KeyEvent.KEYCODE_1: // 8
		case KeyEvent.KEYCODE_F1: // 131
		case KeyEvent.KEYCODE_NUMPAD_DIVIDE: // 154
			x = elektronikaView.getButtonScreenX(6);
			y = elektronikaView.getButtonScreenY(6);
			break;
		case KeyEvent.KEYCODE_2: // 9
		case KeyEvent.KEYCODE_F2: // 132
		case KeyEvent.KEYCODE_NUMPAD_MULTIPLY: // 155
			x = elektronikaView.getButtonScreenX(5);
			y = elektronikaView.getButtonScreenY(5);
			break;
		case KeyEvent.KEYCODE_3: // 10
		case KeyEvent.KEYCODE_F3: // 133
		case KeyEvent.KEYCODE_NUMPAD_SUBTRACT: // 156
			x = elektronikaView.getButtonScreenX(4);
			y = elektronikaView.getButtonScreenY(4);
			break;
		case KeyEvent.KEYCODE_4: // 11
		case KeyEvent.KEYCODE_F4: // 134
		case KeyEvent.KEYCODE_NUMPAD_ADD: // 157
			x = elektronikaView.getButtonScreenX(7);
			y = elektronikaView.getButtonScreenY(7);
			break;
		case KeyEvent.KEYCODE_5: // 12
		case KeyEvent.KEYCODE_FORWARD_DEL: // 112
		case KeyEvent.KEYCODE_F5: // 135
		case KeyEvent.KEYCODE_NUMPAD_COMMA: // 159
			x = elektronikaView.getButtonScreenX(8);
			y = elektronikaView.getButtonScreenY(8);
			break;
		case KeyEvent.KEYCODE_6: // 13
		case KeyEvent.KEYCODE_F6: // 136
			x = elektronikaView.getButtonScreenX(14);
			y = elektronikaView.getButtonScreenY(14);
			break;
		case KeyEvent.KEYCODE_7: // 14
		case KeyEvent.KEYCODE_8: // 15
		case KeyEvent.KEYCODE_F7: // 137
		case KeyEvent.KEYCODE_F8: // 138
			x = elektronikaView.getButtonScreenX(13);
			y = elektronikaView.getButtonScreenY(13);
			break;
		case KeyEvent.KEYCODE_DPAD_UP: // 19
		case KeyEvent.KEYCODE_SPACE: // 62
		case KeyEvent.KEYCODE_NUMPAD_8: // 152
			x = elektronikaView.getButtonScreenX(12);
			y = elektronikaView.getButtonScreenY(12);
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN: // 20
		case KeyEvent.KEYCODE_TAB: // 61
		case KeyEvent.KEYCODE_ENTER: // 66
		case KeyEvent.KEYCODE_NUMPAD_2: // 146
		case KeyEvent.KEYCODE_NUMPAD_ENTER: // 160
			if(elektronikaView.isMenu) {
				x = elektronikaView.getButtonScreenX(12);
				y = elektronikaView.getButtonScreenY(12);
			} else {
				x = elektronikaView.getButtonScreenX(11);
				y = elektronikaView.getButtonScreenY(11);
			}
			break;
		case KeyEvent.KEYCODE_DPAD_LEFT: // 21
		case KeyEvent.KEYCODE_SHIFT_LEFT: // 59
		case KeyEvent.KEYCODE_NUMPAD_4: // 148
			x = elektronikaView.getButtonScreenX(9);
			y = elektronikaView.getButtonScreenY(9);
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT: // 22
		case KeyEvent.KEYCODE_SHIFT_RIGHT: // 60
		case KeyEvent.KEYCODE_NUMPAD_6: // 150
			x = elektronikaView.getButtonScreenX(10);
			y = elektronikaView.getButtonScreenY(10);
			break;
		case KeyEvent.KEYCODE_A: // 29
		case KeyEvent.KEYCODE_S: // 47
		case KeyEvent.KEYCODE_MOVE_END: // 123
		case KeyEvent.KEYCODE_NUMPAD_1: // 145
			x = elektronikaView.getButtonScreenX(2);
			y = elektronikaView.getButtonScreenY(2);
			break;
		case KeyEvent.KEYCODE_Q: // 45
		case KeyEvent.KEYCODE_W: // 51
		case KeyEvent.KEYCODE_MOVE_HOME: // 122
		case KeyEvent.KEYCODE_NUMPAD_7: // 151
			x = elektronikaView.getButtonScreenX(3);
			y = elektronikaView.getButtonScreenY(3);
			break;
		case KeyEvent.KEYCODE_LEFT_BRACKET: // 71
		case KeyEvent.KEYCODE_RIGHT_BRACKET: // 72
		case KeyEvent.KEYCODE_PAGE_UP: // 92
		case KeyEvent.KEYCODE_NUMPAD_9: // 153
			x = elektronikaView.getButtonScreenX(1);
			y = elektronikaView.getButtonScreenY(1);
			break;
		case KeyEvent.KEYCODE_SEMICOLON: // 74
		case KeyEvent.KEYCODE_APOSTROPHE: // 75
		case KeyEvent.KEYCODE_PAGE_DOWN: // 93
		case KeyEvent.KEYCODE_NUMPAD_3: // 147
			x = elektronikaView.getButtonScreenX(0);
			y = elektronikaView.getButtonScreenY(0);
			break;
		}
    	MotionEvent event2 = MotionEvent.obtain(downTime, eventTime, action, x, y, metaState);
    	elektronikaView.dispatchTouchEvent(event2);
    	event2.recycle();
		return super.onKeyUp(keyCode, event);
	}

    /**
     * Each pass runs after a wake-up from the game thread, which sends one whenever timer bit 7 is
     * set. Outside animations, a pass repaints if the display reports a change, clears both modes
     * on game over and unlocks the next game.
     */
    public Runnable screenRunnable = new Runnable() {
		byte priority = 0;
		
		@Override
		public void run() {
			while(isRunning) {
		    	if(screenThreadPriority > 0 && screenThreadPriority != priority) {
		    		priority = screenThreadPriority;
		    		switch(priority) {
		    		case 1: Thread.currentThread().setPriority(Thread.NORM_PRIORITY); Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT); break;
		    		case 2: Thread.currentThread().setPriority(Thread.MIN_PRIORITY); Process.setThreadPriority(Process.THREAD_PRIORITY_LOWEST); break;
		    		}
		    	}
		    	if (!isAnimating) {
			    	if(elektronikaView.elektronikaDisplay.check()) {
		            	elektronikaView.postInvalidate();
			    	}
			    	if (elektronikaEmu.checkGameOver()) {
						isGameA = false;
						isGameB = false;
			    	}
		            
			    	// открытие следующей игры при достижении нужного счёта
			    	if(!elektronikaView.isMenu && elektronikaEmu.gameIndex<(elektronikaEmu.gameCount-1) && elektronikaEmu.gameOpened[elektronikaEmu.gameIndex+1] == 0 &&
		            						(elektronikaEmu.getHiScoreA(isGameA) >= elektronikaEmu.gameOpenScore || elektronikaEmu.getHiScoreB(isGameB) >= elektronikaEmu.gameOpenScore) &&
		            						(!elektronikaEmu.isOmed || elektronikaEmu.gameIndex<2)) { 
		            	elektronikaEmu.gameOpened[elektronikaEmu.gameIndex+1] = 1;
			            if(elektronikaEmu.gameIndex==1) {
			            	elektronikaEmu.gameOpened[elektronikaEmu.gameIndex-1] = 1;
			            }
			            elektronikaView.isNextGame = true;
			            elektronikaView.nextGameRad = 0;
		            }
		    	}
	            // ожидание сигнала от игрового потока
	            synchronized(screenPauseObject) {
			    	isScreenPaused = true;
		            // The flag is checked again after each wake, so an early wake or an interrupt
		            // just waits again.
		            while (isScreenPaused && isRunning) {
		            	try {
		            		screenPauseObject.wait();
		            	} catch (InterruptedException ex) {
		                    ex.getLocalizedMessage();
		            	}
		            }
    			}
	        }
		}
	};
	
    /**
     * Each pass writes a buffer marked ready, then waits until the game thread fills the next one.
     * A write clears both ready flags, and with sound off nothing is written, so filled buffers
     * are dropped.
     */
    public Runnable audioRunnable = new Runnable() {
		byte priority = 0;
		
		@Override
		public void run() {
			while(isRunning) {
		    	if(audioThreadPriority > 0 && audioThreadPriority != priority) {
		    		priority = audioThreadPriority;
		    		switch(priority) {
		    		case 1: Thread.currentThread().setPriority(Thread.NORM_PRIORITY); Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT); break;
		    		case 2: Thread.currentThread().setPriority(Thread.MIN_PRIORITY); Process.setThreadPriority(Process.THREAD_PRIORITY_LOWEST); break;
		    		}
		    	}
		    	if (elektronikaEmu.isSound) {
		        	if (isAudioReady0) {
			    		audioTrack.write(audioData0,0, audioData0.length);
			    		isAudioReady0 = false;
			    		isAudioReady1 = false;
		        	}
		        	if (isAudioReady1) {
			    		audioTrack.write(audioData1,0, audioData1.length);
			    		isAudioReady1 = false;
			    		isAudioReady0 = false;
		        	}
		    	}
	            // ожидание заполнения следующего буфера
	            synchronized(audioPauseObject) {
			    	isAudioPaused = true;
		            while (isAudioPaused && isRunning) {
		            	try {
		            		audioPauseObject.wait();
		            	} catch (InterruptedException ex) {
		                    ex.getLocalizedMessage();
		            	}
		            }
    			}
	        }
		}
	};

    /**
     * Holds 16384 steps per second by collecting elapsed nanoseconds in timerError and running one
     * emulator step per loop pass for each full tick.
     */
    public Runnable gameRunnable = new Runnable() {
    	long timerValue = 0;
     	long timerStart = 0;
     	float timerError = 0;
    	// Chooses the buffer being filled: true fills audioData0, false audioData1.
    	boolean isAudioEven = true;
    	byte audioValue = (byte) 0x80;
    	byte priority = 0;

		@Override
		public void run() {
	    	elektronikaEmu.start();
			timerStart = System.nanoTime();
			while(isRunning) {
		    	// Priority changes are requested from other threads through this flag and applied
		    	// here, since Process.setThreadPriority without a tid affects only the calling
		    	// thread; the flag is only read here, against the value last applied, so a request
		    	// written meanwhile is not lost.
		    	if(gameThreadPriority > 0 && gameThreadPriority != priority) {
		    		priority = gameThreadPriority;
		    		switch(priority) {
		    		case 1: Thread.currentThread().setPriority(Thread.NORM_PRIORITY + 1); Process.setThreadPriority(Process.THREAD_PRIORITY_FOREGROUND); break;
		    		case 2: Thread.currentThread().setPriority(Thread.MIN_PRIORITY); Process.setThreadPriority(Process.THREAD_PRIORITY_LOWEST); break;
		    		}
		    	}
				// накопление прошедшего времени: один шаг эмуляции на каждый такт
				timerValue = System.nanoTime()-timerStart;
				if (timerValue >= timerTick) {
					timerStart = System.nanoTime();
					timerError += timerValue;
				}
				if (timerError >= timerTick) {
					timerError -= timerTick;
					elektronikaEmu.next();
				
			        // Each timer report counts one tick of a held button; the countdown vibrates
			        // once when it reaches zero.
			        if (elektronikaEmu.checkTimer()) {
			        	if(timerCycles > 0) {
			        		timerCycles--;
			        		if(timerCycles == 0) {
								elektronikaView.vibrate(true);
			        		}
			        	}
			        }
			        if (elektronikaEmu.checkTimerBit(7)) {
			        	synchronized (screenPauseObject) {
					    	isScreenPaused = false;
							try{
						        screenPauseObject.notify();
							}catch(IllegalMonitorStateException ex) {
						        ex.getLocalizedMessage();
							}
				        }
			        }

					// Each emulator step writes two samples, so 16384 steps per second fill a
					// 32768 Hz stream; the speaker bit of portR selects 0xC0 or the 0x80 silence
					// level for the first sample.
					if ((elektronikaEmu.portR & 1) == 0) {
		    			audioValue = (byte) 0xC0;
        	        } else {
		    			audioValue = (byte) 0x80;
        	        }
					if(isAudioEven) {
		                audioData0[audioIndex++] = audioValue;
		                audioData0[audioIndex++] = (byte) 0x80;
					} else {
		                audioData1[audioIndex++] = audioValue;
		                audioData1[audioIndex++] = (byte) 0x80;
					}
					
					// буфер заполнен - передаём его звуковому потоку и переключаемся на другой
					if(audioIndex >= audioTrackBufferSize) {
			    		audioIndex = 0;
		            	if(isAudioEven) {
		            		isAudioEven = false;
							isAudioReady0 = true;
				        } else {
				    		isAudioEven = true;
							isAudioReady1 = true;
				        }
				    	synchronized(audioPauseObject) {
				    		isAudioPaused = false;
				            try {
								audioPauseObject.notify();
							} catch (IllegalMonitorStateException ex) {
				                ex.getLocalizedMessage();
							}
				    	}
					}
				}
				// Sleeps for the rest of the current tick; timerError is below timerTick here, so
				// the nanosecond argument stays under 61036, inside the 0 to 999999 range sleep
				// accepts.
				if (timerError < timerTick) {
					try {
						Thread.sleep(0, (int) (timerTick - timerError));
					} catch (InterruptedException ex) {
						ex.getLocalizedMessage();
					}
				}
		    }
		}
	};
}
