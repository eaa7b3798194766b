package com.evrato.antidementiaprotector_kso

import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.Toast

import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope

import java.net.HttpURLConnection
import java.net.URL

import kotlin.random.Random

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import unnamed.HttpHelper

class MainActivity : AppCompatActivity() {

    // [EVENT-HANDLING]
    companion object {
        private const val KEYEVENT_NONE = -1
        private const val KEYEVENT_UP = 100
        private const val KEYEVENT_DOWN = 200
        private const val KEYEVENT_NEXT = 300
        private const val KEYEVENT_COMPLETED = 400

        private const val TOUCHEVENT_NONE = -1
        private const val TOUCHEVENT_SINGLE = 100
        private const val TOUCHEVENT_MOVE = 200
        private const val TOUCHEVENT_LONG = 300

        private const val ELAPSED_TIME_KEY = "elapsed_time"
    }

    // [BASEIMAGE ROOT-PATH]
    private val BASEIMAGE_ROOT = "Images/SimmeredJourney246"

    // [OVERLAYIMAGE ROOT-PATH]
    private val OVERLAYIMAGE_ROOT = "IntroImages"
    private val IMAGEIDENTIFIER = "IntroK"

    private var startX = 0f
    private var startY = 0f

    private var isLongPressed = false
    private val handler = Handler(Looper.getMainLooper())

    // 일정 시간 동안 눌려 있으면 롱 터치로 표시함
    private val longPressRunnable = Runnable {
        isLongPressed = true
        Log.d("TouchEvent", "Long Press detected at: ($startX, $startY)")
    }

    private lateinit var ivWarmingPart: ImageView       // 동작 부위 영상

    private var countdownCount = -1
    private lateinit var ivCountdown: ImageView         // 카운트다운 화면

    private var isWarmingupStarted = false
    private var isWarmingupFinished = false             // 모든 준비 운동 동작을 완료한 경우

    private var partIndex = -1
    private val partNumber: Int = 9
    private var isPartCompleted = false                 // 한 부위의 운동을 마친 경우
    private val warmingUpParts: List<String> = listOf("허리", "무릎", "어깨", "목", "발목", "손목", "다리", "팔", "온몸")


    // ---------------------[KEY-PRESSING컨트롤 관련]
    // 터치된 버튼의 ID, 빠져나간 버튼의 ID 등을 저장한다. R.id.iv_warminguppart..
    private val PRESSED_NONE: Int = -1
    private var pressedKeyCode = PRESSED_NONE
    private var previousKeyCode = PRESSED_NONE
    private var touchedButton = PRESSED_NONE
    private var initialViewId = 0
    private var pressedTime: Long = -1

    private val PRESSEDTIME_STEP1: Long = 500           // ms
    private val PRESSEDTIME_STEP2: Long = 1000          // ms
    private val PRESSEDTIME_STEP3: Long = 2000          // ms

    private var isDraggingValid = true

    // 시작시 안내 화면
    // 롱 터치시 다음 동작으로 넘어가거나 좌로 드래그 시 게임 이미지를 보여 준다.
    private var isInInitialMode = true

    // 전면(OverLay) 이미지 관련 정보
    private var baseImageList = ArrayList<String>()
    private var overlayImageList = ArrayList<String>()

    private var baseImagePath: String? = null
    private var overlayImagePath: String? = null

    private var baseImageBitmap: Bitmap? = null
    private var overlayImageBitmap: Bitmap? = null

    // 로딩 결과를 이미지뷰에 표시하기 위한 전역변수
    private var isImagesLoaded = false
    private var isListLoaded = false
    private var isBaseImageListLoaded = false
    private var isOverlayImageListLoaded = false

    private val IMAGEURL_BASE = "https://www.media-host.example/BADP246"

    // Overlay(전면, 결합) 이미지 투명화 정보
    private val OVERLAYRATIO_MINIMUM = 0.0
    private val OVERLAYRATIO_MAXIMUM = 0.7

    private var overlayRatio: Double = OVERLAYRATIO_MINIMUM     // 0：base image, 1: overlay image
    private val overlayRatioIncrement: Double = 0.01            // overlay Rate Increment
    private val overlayUpdatePeriod: Long = 100                 // 투명도 업데이트 주기

    private val initialModeCountDown_START: Int = 30           // 초기 모드의 countDwon 본래값(시작값)
    private var initialModeCountDown: Int = initialModeCountDown_START          // 초기 모드의 countDownCount

    private var timerRunnable: Runnable? = null                 // startTimer()의 반복 루프

    // [오버라이드 함수 : onCreate()] -----------------------------------------
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE      // 가로 모드 전용
        enableEdgeToEdge()
        setContentView(R.layout.activity_main)

        // Padding keeps the content clear of the system bars, since edge-to-edge drawing extends
        // behind them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main))
        { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        ivWarmingPart = findViewById(R.id.iv_warminguppart)
        ivCountdown = findViewById(R.id.iv_countdown)

        // 터치 이벤트 리스너 설정 (두 개의 이미지뷰에 동일한 리스너 적용)
        ivWarmingPart.setOnTouchListener(touchListener)
        ivCountdown.setOnTouchListener(touchListener)

        ivCountdown.visibility = View.GONE

        // 서버에서 OverLay_Image파일 목록을 받아오고 배열에 반영
        if (!isOverlayImageListLoaded) loadOverlyImageList()

        // 서버에서 Base_Image 파일 목록을 받아오고(텍스트) 배열에 보관.
        if (!isBaseImageListLoaded) loadBaseImageList(BASEIMAGE_ROOT)
    }

    // [Override 함수 onResume() : 타이머를 시작함]
    override fun onResume() {
        super.onResume()
        startTimer()
    }

    // [Override 함수 onPause() : 타이머를 멈춤] onResume()에서 다시 시작함
    override fun onPause() {
        super.onPause()
        timerRunnable?.let { handler.removeCallbacks(it) }
    }

    // [Override 함수 onDestroy() : 남은 루프(타이머, 투명도 갱신, 롱 터치)를 모두 해제함]
    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    // [함수 startTimer()] ------------------------------------------------------
    // 1초마다 핸들러 호출됨
    private fun startTimer() {
        // Ticks are about one second apart, so initialModeCountDown_START of 30 gives roughly 30
        // seconds of initial mode. The count restarts from 30 when the image lists arrive or after
        // a swipe reload.
        handler.postDelayed(object : Runnable {
            override fun run() {
                // The next tick is posted before any of the checks below. The early returns skip
                // only this tick's work, and the loop keeps running.
                handler.postDelayed(this, 1000)             // 1000 밀리초(1초) 후에 다시 실행

                // 1초마다 변경되는 초기 모드의 안내 화면을 처리함
                if (isInInitialMode) {
                    initialModeCountDown--
                    Log.d("[initialModeCountDown]", initialModeCountDown.toString())

                    // 일정 시간 동안 아무 조작이 없으면 초기화면을 종료한다.
                    if (initialModeCountDown < 0) {
                        isInInitialMode = false
                    }

                    // 원본 이미지 / 교집합 이미지 서버에서 로딩해서 보여 줌
                    else if (!isListLoaded && isOverlayImageListLoaded && isBaseImageListLoaded) {

                        // Restart the idle countdown so it runs from when image loading begins.
                        initialModeCountDown = initialModeCountDown_START
                        isListLoaded = true
                        baseImagePath = chooseRandomly(baseImageList, "")
                        baseImagePath?.let {
                            overlayImagePath?.let { it1 ->
                                loadImagesfromServer(
                                    ivWarmingPart,
                                    it,
                                    it1
                                )
                            }
                        }

                        // Guarded by isListLoaded, so only one fade loop is started here.
                        updateOverlayedImages()
                    }
                } else {

                    // 준비 운동 정지 혹은 완료 상태면 카운트다운을 하지 않음
                    if (isWarmingupFinished) return

                    // 이제부터는 운동 시작한 상태임
                    if (isWarmingupStarted) {

                        // 현재 부위의 운동을 이미 끝낸 상태이면 카운트다운을 하지 않음
                        if (isPartCompleted) return

                        // 만약 아직 종료가 되지 않았으면 카운트다운를 한다.
                        if (countdownCount < 0) {
                            isPartCompleted = true
                            countdownCount = 8

                            // 모든 운동 부위를 끝낸 경우 준비 운동을 종료한다.
                            // partIndex는 "updatePartImage()"에서 1 증가.
                            if (partIndex >= partNumber) {

                                isWarmingupFinished = true
                                countdownCount = 0
                                updateCountdown(false)
                            }
                        } else {
                            updateCountdown(true)
                            countdownCount--
                        }
                    } else {

                        // Before the exercise starts, countdownCount is -1 only on the first tick
                        // after initial mode ends. The title is drawn once, and 8 is left armed
                        // for the first part.
                        if (countdownCount < 0) {

                            // "준비 운동" 텍스트를 이미지로 표시한다.
                            textToBitmap(
                                ivWarmingPart,
                                "준비 운동",
                                Color.YELLOW,
                                Color.BLACK
                            )
                            countdownCount = 8
                        }
                    }
                }
            }
        }.also { timerRunnable = it }, 1000) // 1000 밀리초(1초) 후에 실행
    }

    // [함수 isPointInsideView] --------------------------------------------------
    private fun isPointInsideView(x: Float, y: Float, view: View): Boolean {
        return x >= 0 && x <= view.width && y >= 0 && y <= view.height
    }

    // [함수 getDragDirection] --------------------------------------------------
    private fun getDragDirection(startX: Float, startY: Float, endX: Float, endY: Float): String {
        val deltaX = endX - startX
        val deltaY = endY - startY
        return when {
            Math.abs(deltaX) > Math.abs(deltaY) -> if (deltaX > 0) "Right" else "Left"
            else -> if (deltaY > 0) "Down" else "Up"
        }
    }

    // [함수 checkDragToOtherViews] ------------------------------------------------
    // 현재 이미지뷰에서 다른 이미지뷰로 드래그했을 때 확인하는 함수
    private fun checkDragToOtherViews(x: Float, y: Float, currentView: View) {
        when (currentView.id) {
            R.id.iv_warminguppart -> {
                if (isPointInsideViewRelativeToOtherView(x, y, ivCountdown)) {
                    // Handle dragging to imageView2 here
                    Log.d("TouchEvent", "Dragged to imageView2 from imageView1")
                }
            }

            R.id.iv_countdown -> {
                if (isPointInsideViewRelativeToOtherView(x, y, ivWarmingPart)) {
                    // Handle dragging to imageView1 here
                    Log.d("TouchEvent", "Dragged to imageView1 from imageView2")
                }
            }
        }
    }

    // [함수 isPointInsideViewRelativeToOtherView] -----------------------------------
    private fun isPointInsideViewRelativeToOtherView(
        x: Float,
        y: Float,
        otherView: View
    ): Boolean {
        val location = IntArray(2)
        otherView.getLocationOnScreen(location)
        val otherViewX = location[0]
        val otherViewY = location[1]
        return (x >= otherViewX
                && x <= otherViewX + otherView.width
                && y >= otherViewY
                && y <= otherViewY + otherView.height
                )
    }

    // [터치 이벤트 리스너 설정 (두 개의 이미지뷰에 동일한 리스너 적용)] --------------------
    // 모든 이미지 뷰에 적용됨
    private val touchListener = View.OnTouchListener { view, event ->
        // ImageView의 ID를 사용하여 각 ImageView를 식별
        val imageViewId = view.id

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                startX = event.x
                startY = event.y

                isLongPressed = false
                isDraggingValid = true

                initialViewId = view.id

                // Start checking for long press
                handler.postDelayed(longPressRunnable, 500) // Longer delay to distinguish long press

                Log.d("TouchEvent", "Pressed at: ($startX, $startY) on view $imageViewId")
                // touchedButton keeps the view where the gesture began, and treatButtonEvent
                // ignores events from any other view.
                if (touchedButton == PRESSED_NONE ) touchedButton = view.id
            }

            MotionEvent.ACTION_MOVE -> {
                if (isLongPressed) {
                    // Long press detected and dragging started
                    handler.removeCallbacks(longPressRunnable)
                    // Handle long press drag operation here
                    treatButtonEvent(view.id, TOUCHEVENT_LONG, -1)

                    isLongPressed = false
                } else {

                    // Drag 유효 상태에서만 실행됨.
                    if (isDraggingValid) {
                        // Not a long press, regular drag
                        val x = event.x
                        val y = event.y

                        // View 밖으로 드래그한 경우 드래그를 무효화함
                        if (!isPointInsideView(x, y, view)) {
                            // Clearing touchedButton means the tap reported on release is dropped
                            // by treatButtonEvent's button check, so leaving the view cancels the
                            // gesture.
                            touchedButton = PRESSED_NONE
                            isDraggingValid = false
                            Log.d(
                                "TouchEvent",
                                "Dragging outside of view $imageViewId, invalidating drag"
                            )
                        } else {
                            Log.d("TouchEvent", "Dragged to: ($x, $y) on view $imageViewId")

                            // Check for dragging into other views
                            checkDragToOtherViews(x, y, view)
                        }
                    }
                }
            }

            MotionEvent.ACTION_UP -> {
                // 롱 터치 이후 이벤트 핸들러 클리어 , 해제.
                handler.removeCallbacks(longPressRunnable)

                if (view.id != touchedButton) touchedButton = PRESSED_NONE
                isLongPressed = false

                // Drag 유효 상태에서만 실행됨.
                if (isDraggingValid) {
                    // Not a long press, regular drag
                    val x = event.x
                    val y = event.y
                    val dX = (x - startX).toInt()
                    val dY = (y - startY).toInt()

                    // A left swipe needs more than 100 px of leftward travel in view coordinates.
                    // Shorter or rightward moves count as a tap.
                    if (dX < -100) {
                        treatButtonEvent(view.id, TOUCHEVENT_MOVE, dX)
                    } else {
                        treatButtonEvent(view.id, TOUCHEVENT_SINGLE, dX)
                    }

                    // Reset only after treatButtonEvent, which still needs touchedButton to match
                    // the view.
                    touchedButton = PRESSED_NONE
                    Log.d("TouchEvent", "Released at: ($dX, $dY) on view $imageViewId")
                    Log.d(
                        "TouchEvent",
                        "Drag Direction: ${
                            getDragDirection(
                                startX,
                                startY,
                                x,
                                y
                            )
                        } on view $imageViewId"
                    )
                } else {

                    // 싱글 터치 이벤트로 간주하고 처리
                    treatButtonEvent(view.id, TOUCHEVENT_SINGLE, -1)
                    touchedButton = PRESSED_NONE
                }
            }

            MotionEvent.ACTION_CANCEL -> {
                handler.removeCallbacks(longPressRunnable)
            }

            else -> return@OnTouchListener false
        }
        true
    }
    //----------------------------------------------------------------------------------

    // [FUNCTION] onKeyUp() -----------------------------------------------------------------
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {

        // onKeyUp()에 들어 왔는데 저장된 pressedKeyCode와 입력 keyCode가 다른 경우(빠르게 누름 등)
        if (keyCode != pressedKeyCode) {
            pressedKeyCode = PRESSED_NONE
            previousKeyCode = PRESSED_NONE

        } else {
            // "pressedTime" : onKeyDown()에서 세팅됨.
            val elapsedTime: Long = (SystemClock.elapsedRealtime() - pressedTime)
            Log.d("[Key-UP] ", keyCode.toString() + " @ " + elapsedTime)

            var eventID: Int = KEYEVENT_NONE

            if (pressedKeyCode == KeyEvent.KEYCODE_VOLUME_UP) {

                // 짧게 누르면 UP
                if (elapsedTime < PRESSEDTIME_STEP1) {
                    eventID = KEYEVENT_UP
                } else if (PRESSEDTIME_STEP3 <= elapsedTime) {
                    // Long Press로 오픈된 메뉴 창이 있을 수 있음.
                    pressedKeyCode = PRESSED_NONE
                    previousKeyCode = PRESSED_NONE
                    return true
                } else {
                    eventID = KEYEVENT_COMPLETED
                }
            }

            if (pressedKeyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {

                if (elapsedTime < PRESSEDTIME_STEP1) {
                    eventID = KEYEVENT_DOWN
                } else if (PRESSEDTIME_STEP3 <= elapsedTime) {
                    // Long Press로 오픈된 메뉴 창이 있을 수 있음.
                    pressedKeyCode = PRESSED_NONE
                    previousKeyCode = PRESSED_NONE
                    return true
                } else {
                    eventID = KEYEVENT_NEXT
                }
            }

            // 다음에 재사용하기 위해 초기화해야 함.
            pressedKeyCode = PRESSED_NONE
            previousKeyCode = PRESSED_NONE
            return treatKeyEvent(eventID)
        }
        return super.onKeyUp(keyCode, event)
    }

    // [오버라이드 KEY EVENT 핸들러 onKeyLongPress] ------------------------------------------------
    override fun onKeyLongPress(keyCode: Int, event: KeyEvent?): Boolean {

        pressedKeyCode = keyCode
        val keyCodeStr = KeyEvent.keyCodeToString(keyCode)
        Log.d("[Key-LONG] ", keyCodeStr + " @ " + event?.source)

        return true
    }

    // [오버라이드 KEY EVENT 핸들러 onKeyDown] ------------------------------------------------
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // 백 버튼을 누르면 이 액티비티 종료
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish()
            return true
        }

        // KeyDown Debouncing. 이벤트는 지금의 동작(Press, Release)과 매칭이 안 될 수 있음
        if (pressedKeyCode == PRESSED_NONE) {
            pressedKeyCode = keyCode
            pressedTime = SystemClock.elapsedRealtime()        // 부팅 후 경과 시간

            val keyCodeStr = KeyEvent.keyCodeToString(keyCode)
            Log.d("[Key-DOWN] ", keyCodeStr + " @ " + event?.source)
        } else {
            // 디바운싱 KEYDOWN 반복 처리 방지
            if (keyCode == previousKeyCode) return true

            val elapsedTime: Long = (SystemClock.elapsedRealtime() - pressedTime)

            // PRESSEDTIME_STEP3 초과인 경우 Long Press로 간주함.
            if (elapsedTime > PRESSEDTIME_STEP3) {
                Log.d("[PRESSEDTIME_STEP3]", elapsedTime.toString())

                // UP, DOWN 키가 아니면 처리하지 않음
                if (keyCode != KeyEvent.KEYCODE_VOLUME_UP && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN) return false

                // 준비 운동이 완료되지 않았으면 Long Press 처리를 하지 않음.
                if (!isWarmingupFinished) return true
                previousKeyCode = keyCode       // 이 키의 반복 KEYDOWN은 다시 처리하지 않음

                if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {

                    // 게임 선택 화면으로 전환
                    val myIntent = Intent(this, GameSelection::class.java)
                    startActivity(myIntent)
                } else {
                    // 준비 운동 종료
                    finish()
                }
            }
        }
        return true
    }

    //-----------------------------------------------------------------------------

    // [FUNCTION] treatKeyEvent-----------------------------------------------------------------------------
    private fun treatKeyEvent(keyEventID: Int): Boolean {

        when (keyEventID) {
            KEYEVENT_UP -> {
                Log.d("[KEYEVENT] ", "UP")
            }

            KEYEVENT_DOWN -> {
                Log.d("[KEYEVENT] ", "DOWN")
            }

            KEYEVENT_NEXT -> {
                Log.d("[KEYEVENT] ", "NEXT")

                // 이미 준비 운동이 완료된 상태면 더 이상 아무 조작도 하지 않음.
                if (isWarmingupFinished) return true

                if (!isWarmingupStarted) {
                    isWarmingupStarted = true
                    isPartCompleted = false
                    ivCountdown.visibility = View.VISIBLE

                    countdownCount = 8
                    partIndex = 0
                    updatePartImage(true)
                }
                else {
                    // Unlike a left swipe, NEXT from the keys advances only after the countdown
                    // has marked the current part completed.
                    if (!isPartCompleted) return true
                    isPartCompleted = false

                    updatePartImage(true)
                }
            }

            KEYEVENT_COMPLETED -> {
                Log.d("[KEYEVENT] ", "COMPLETED")

                // 게임 선택 화면으로 이동.
                val intent = Intent(this, GameSelection::class.java)
                startActivity(intent)

            }

            else -> return false
        }

        return true
    }

    //-----------------------------------------------------------------------------

    // ---------------------[updatePartImage() : 운동 부위 표시]
    private fun updatePartImage(isSelected: Boolean) {
        val textBackgroundColor = Color.rgb(64, 64, 64)
        val bgColor: Int

        if (isSelected) {
            bgColor =   Color.GREEN
        }
        else {
            bgColor =   Color.WHITE
        }

        // 아직 할 부위가 남았으면 다음 부위에 대한 텍스트를 보여주고 부위 인덱스를 증가시킨다.
        if (partIndex >= partNumber) return

        // 준비운동 텍스트를 이미지로 생성
        textToBitmap(ivWarmingPart, warmingUpParts[partIndex], bgColor, textBackgroundColor);
        partIndex++;
    }

    //-- [updateCountdown()] ---------------------------------------------------
    private fun updateCountdown(isSelected: Boolean) {
        // 카운트다운 텍스트를 이미지로 생성

        val textBackgroundColor = Color.rgb(64, 64, 64)
        val countdownBgColor : Int

        Log.d("[updateCountdown()] ", countdownCount.toString())

        if (isSelected)
        {
            countdownBgColor = Color.YELLOW
        }
        else {
            countdownBgColor = Color.WHITE
        }
        textToBitmap(ivCountdown, countdownCount.toString(), countdownBgColor, textBackgroundColor);
    }


    //-- [textToBitmap] (  ImageView, String, Int, Int ) --------------------------------
    private fun textToBitmap(
        targetImage: ImageView,
        text: String,
        textColor: Int,
        backgroundColor: Int): Bitmap {

        var paint = Paint()
        paint.color = textColor
        paint.textAlign = Paint.Align.CENTER

        // The view must already be laid out, because a width or height of 0 makes
        // Bitmap.createBitmap throw.
        val width = targetImage.width.toFloat()     // width : Int => Float
        val height =  targetImage.height.toFloat()    // height: Int => Float

        Log.d("[Width:Hight]", "$width : $height")

        // 초기 글꼴 크기 설정
        paint.textSize = (width / text.length) * 1.1f // 이미지 넓이에 기반한 초기 텍스트 크기

        // 최대 높이에 맞게 글꼴 크기 조정
        var bounds = Rect()
        paint.getTextBounds(text, 0, text.length, bounds)

        // Text taller than the view is scaled down by the view height divided by the text height.
        val originalTextHeight = bounds.height()
        if (originalTextHeight > height) {

            // Scale down text size if it exceeds the max height
            val scaleFactor = height / originalTextHeight
            paint.textSize *= scaleFactor

            // Recalculate bounds
            paint.getTextBounds(text, 0, text.length, bounds)
        }

        val bitmap = Bitmap.createBitmap(width.toInt(), height.toInt(), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        canvas.drawColor(backgroundColor)
        // drawText takes the baseline, so adding the text height and halving centres the glyphs
        // vertically.
        canvas.drawText(text, width / 2, (height + bounds.height()) / 2, paint)

        targetImage.setImageBitmap( bitmap)

        return bitmap
    }

    // [함수 treatButtonEvent() : 이미지뷰의 터치 이벤트(싱글, 드래그, 롱 터치)를 처리함]
    private fun treatButtonEvent(buttonID: Int, eventID: Int, moveLength: Int) {

        if (buttonID == R.id.iv_warminguppart) {

            // 처음 누른 버튼과 나중에 누른 버튼이 다른 경우 처리하지 않음
            if (touchedButton != buttonID) return

            // 초기 모드 상태인 경우
            if (isInInitialMode) {

                // 좌로 드래그한 경우 새 이미지를 로딩한다.
                if (eventID == TOUCHEVENT_MOVE) {

                    if (moveLength < -100) {
                        // 원본, 결합 이미지 로딩 미결
                        if (!isImagesLoaded) return

                        // 파라미터 변수 초기화
                        overlayRatio = OVERLAYRATIO_MINIMUM
                        Log.d("[overlayRatio]", overlayRatio.toString())

                        initialModeCountDown = initialModeCountDown_START

                        // Clearing the flag also pauses the fade until both new bitmaps are in.
                        isImagesLoaded = false
                        baseImageBitmap = null
                        overlayImageBitmap = null

                        baseImagePath = chooseRandomly(baseImageList, "")
                        overlayImagePath = chooseRandomly(overlayImageList, IMAGEIDENTIFIER)

                        loadImagesfromServer(ivWarmingPart, baseImagePath!!, overlayImagePath!!)
                    }
                } else if (eventID == TOUCHEVENT_LONG) {

                    // 롱 터치시 초기 모드를 종료시킨다.
                    isInInitialMode = false
                }
            } else {

                // 롱 터치시 준비 운동을 시작한다.
                if (!isWarmingupStarted) {
                    if (eventID == TOUCHEVENT_LONG) {
                        isWarmingupStarted = true
                        isPartCompleted = false
                        ivCountdown.visibility = View.VISIBLE

                        // The countdown restarts at 8 for the first part, and partIndex 0 makes
                        // updatePartImage show warmingUpParts[0].
                        countdownCount = 8
                        partIndex = 0
                        updatePartImage(true)
                    }
                } else {

                    // 종합 준비 운동이 이미 완료된 상태는 아무런 처리를 하지 않음.
                    if (isWarmingupFinished) return

                    // 왼쪽 스와이프한 경우 해당 부위 끝내고 다음 부위 시작시킴
                    if (eventID == TOUCHEVENT_MOVE) {

                        // 모든 부위를 다 완료한 경우는 아무런 처리를 하지 않음.
                        if (partIndex >= partNumber) return

                        // A left swipe skips the rest of the current countdown and shows the next
                        // part at once.
                        if (moveLength < -100) {
                            countdownCount = 8
                            isPartCompleted = false
                            updatePartImage(true)

                            Log.d("treatButtonEvent(11)", buttonID.toString() + " , " + eventID + ", " + moveLength + " ")

                        } else Log.d("treatButtonEvent(12)", buttonID.toString() + " , " + eventID + ", " + moveLength + " ")

                    } else if (eventID == TOUCHEVENT_LONG) {

                        // 현재 부위의 운동을 다 완료한 상태이면 다음 부위로 넘어감.
                        if (isPartCompleted) {
                            countdownCount = 8
                            isPartCompleted = false

                            updatePartImage(true)
                        }
                    }
                }
            }
        } else if (buttonID == R.id.iv_countdown) {

            // 처음 누른 버튼과 나중에 누른 버튼이 다른 경우 처리하지 않음
            if (touchedButton != buttonID) return

            // 이미 준비 운동이 완료된 상태에서 롱 클릭이 발생한 경우
            if (isWarmingupFinished) {

                // 게임 선택 화면으로 이동
                if (eventID == TOUCHEVENT_LONG) {

                    val intent = Intent(this, GameSelection::class.java)
                    startActivity(intent)
                }
            }
        }
    }

    // [함수 loadImagesfromServer : url로부터 이미지를 읽어오는 함수]---------------------------------
    // 두 개의 이미지를 읽어 오고 로딩 완료를 표시함.
    private fun loadImagesfromServer(
        targetImageView: ImageView,
        baseImagePathIN: String,
        overlayImagePathIN: String
    ) {
        val baseImageUrl = "$IMAGEURL_BASE/$BASEIMAGE_ROOT/$baseImagePathIN"
        val overlayImageUrl = "$IMAGEURL_BASE/$OVERLAYIMAGE_ROOT/$overlayImagePathIN"

        lifecycleScope.launch {
            // 메모리상의 비트맵 참조 여부확인 및 서버로부터 로딩
            if (baseImageBitmap == null) baseImageBitmap = loadImageFromUrl(baseImageUrl)
            if (overlayImageBitmap == null) overlayImageBitmap = loadImageFromUrl(overlayImageUrl)

            // Set even when a download returned null, which ends the wait in
            // updateOverlayedImages. combineImages then yields null.
            isImagesLoaded = true
        }
    }

    // ------------[combineLoadedImages()] : 로딩된 두 이미지를 결합하여 표시

    private fun combineLoadedImages(targetImageView: ImageView) {

        // post 메서드 사용
        // 비동기 처리 : 대상 이미지뷰의 크기와 비트맵을 이미지 뷰 크기에 맞게 조정하는 코드
        targetImageView.post {
            // post runs after layout, so the size is known. A view still at 0 is skipped.
            val targetWidth = targetImageView.width
            val targetHeight = targetImageView.height

            // 이미지뷰의 크기가 획득 된 경우에만 처리함.
            if (targetWidth > 0 && targetHeight > 0) {

                // isFilterBitmap:true(smooth)
                val scaledBaseImageBitmap = baseImageBitmap?.let {
                    Bitmap.createScaledBitmap(it, targetWidth, targetHeight, true)
                }

                val scaledOverlayImageBitmap = overlayImageBitmap?.let {
                    Bitmap.createScaledBitmap(it, targetWidth, targetHeight, true)
                }

                // 두 이미지를 결합하고 타겟 이미지뷰에 표시
                targetImageView.setImageBitmap(
                    combineImages( scaledBaseImageBitmap, scaledOverlayImageBitmap, overlayRatio.toFloat())
                )
            }
        }
    }

    // ------------[loadimage UrlString To Bitmap ]private 함수 : loadImageFromUrl ---------------------------
    private suspend fun loadImageFromUrl(urlString: String): Bitmap? =
        withContext(Dispatchers.IO) {
            try {
                val url = URL(urlString)
                val connection = url.openConnection() as HttpURLConnection
                connection.doInput = true
                connection.connect()

                val inputStream = connection.inputStream
                // decodeStream returns null for data it cannot decode, and any exception is also
                // reported as null.
                inputStream.use { BitmapFactory.decodeStream(it) }.also { connection.disconnect() }
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }

    // --------------[Image combine 함수]-----------------------------------
    private fun combineImages(
        baseImage: Bitmap?,
        overlay: Bitmap?,
        transparency: Float
    ): Bitmap? {

        // null 체크
        if (baseImage == null || overlay == null) {
            return null
        }
        // 새 크기의 빈 Bitmap을 생성
        val combinedImage =
            Bitmap.createBitmap(baseImage.width, baseImage.height, baseImage.config)
        val canvas = Canvas(combinedImage)

        val paint = Paint()

        // 원본 이미지를 캔버스에 그림
        canvas.drawBitmap(baseImage, 0f, 0f, null)
        // 오버레이 이미지 그리기 (투명도 조정)
        // "alpha" parameter : 0: transparent, 255: Opaque
        paint.alpha = (transparency * 255).toInt() // 투명도
        canvas.drawBitmap(overlay, 0f, 0f, paint)

        return combinedImage
    }

    // -------[loadBaseImageList 함수]-----------------
    private fun loadBaseImageList(imageRootPath: String) {

        Toast.makeText(applicationContext, "Loading image list ...", Toast.LENGTH_LONG).show()
        HttpHelper().fetchFileList(
            "https://www.media-host.example/BADP246/listfiles.php",
            imageRootPath
        ) { fileList ->
            runOnUiThread {

                // 리스트를 성공적으로 가져온 경우, 리스트를 사용
                if (fileList != null) {
                    baseImageList = fileList
                    println(fileList)

                    // On failure the flag stays false, so initial mode shows no image and ends
                    // after its countdown.
                    isBaseImageListLoaded = true
                } else {
                    Toast.makeText(
                        applicationContext,
                        "[?] Failed to load image list.",
                        Toast.LENGTH_LONG
                    ).show()
                    println("Failed to fetch files")
                }
            }
        }
    }

    // -------[loadOverlyImageList 함수]-----------------
    private fun loadOverlyImageList() {
        HttpHelper().fetchFileList(
            "https://www.media-host.example/BADP246/listfiles.php",
            OVERLAYIMAGE_ROOT
        ) { fileList ->
            runOnUiThread {

                // 리스트를 성공적으로 가져온 경우, 리스트를 사용
                if (fileList != null) {
                    overlayImageList = fileList
                    // Picked here so the timer's first load has an overlay path once
                    // isOverlayImageListLoaded is set.
                    overlayImagePath = chooseRandomly(overlayImageList, IMAGEIDENTIFIER)

                    isOverlayImageListLoaded = true
                    println(fileList)
                } else {
                    println("Failed to fetch files")
                }
            }
        }
    }

    // -------[choose Randomly 함수]-----------------
    // identifier를 포함하는 항목을 최대 101번 무작위로 찾고, 없으면(빈 목록 포함) 빈 문자열을 반환함
    private fun chooseRandomly(sourceArray: ArrayList<String>, identifier: String): String {
        var retryCount = 0
        if (sourceArray.isEmpty()) return ""

        do {
            // 유효 범위 내 Random number generate
            val randomIndex = Random.nextInt(sourceArray.size)
            val retPath = sourceArray[randomIndex]

            // With an empty identifier every entry matches, so the first draw is returned.
            // Otherwise up to 101 draws (retryCount 0 to 100) are tried before returning "".
            if (retPath.contains(identifier, ignoreCase = false)) {
                return retPath
            }
            retryCount++

        } while (retryCount <= 100)

        return ""
    }

    // -------[Overlayed images Tranparency Value Update 함수]-----------------
    private fun updateOverlayedImages() {

        // 최초 호출 (overlayUpdatePeriod 후 실행)
        handler.postDelayed(object : Runnable {
            override fun run() {

                // 초기 모드가 끝나면 postDelayed 하지 않고 루프를 빠져나감
                if (!isInInitialMode) return

                // 새로고침(주기적 실행)
                handler.postDelayed(this, overlayUpdatePeriod)


                // 이미지 로딩 아직 완료 안됨
                if (!isImagesLoaded) return

                // 일정 양 투명도 높이고 이미지 업데이트
                overlayRatio += overlayRatioIncrement
                if (overlayRatio < OVERLAYRATIO_MAXIMUM) {
                    combineLoadedImages(ivWarmingPart)
                }
            }
        }, overlayUpdatePeriod)
    }
}
